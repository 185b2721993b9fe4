package com.selberen.bestcrypt.filter;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Фильтр ввода, пропускающий через себя только буквы, цифры и пробелы.
 */
public class AlphaNumericFilter implements InputFilter
{	
	/**
	 * Every character of source is checked. Those that are not a letter, digit or space
	 * character are dropped and the rest is kept.
	 */
	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
		// If filtering throws, returning null tells Android to accept the
		// input unchanged.
		try
		{
			StringBuilder filtered=new StringBuilder();
			for(int i=start;i<end;i++)
			{
				char inputChar=source.charAt(i);
				if(Character.isLetter(inputChar)||
						Character.isDigit(inputChar)||
						Character.isSpaceChar(inputChar))
				{
					filtered.append(inputChar);
				}
			}
			if(filtered.length()!=end-start)
			{
				return filtered;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		return source;

	}
}
