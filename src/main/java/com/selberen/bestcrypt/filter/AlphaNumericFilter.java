package com.selberen.bestcrypt.filter;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Фильтр ввода, пропускающий через себя только буквы, цифры и пробелы.
 */
public class AlphaNumericFilter implements InputFilter
{	
	/**
	 * Only the last character of source is checked. If it is not a letter, digit or space
	 * character, it is dropped and the rest is kept.
	 */
	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
		// An empty source makes charAt(-1) throw. Returning null then tells Android to accept the
		// input unchanged.
		try
		{
			char inputChar=source.charAt(source.length()-1);
			if(!Character.isLetter(inputChar)&&
					!Character.isDigit(inputChar)&&
					!Character.isSpaceChar(inputChar))
			{
				return source.subSequence(0, source.length()-1);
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
