package com.selberen.bestcrypt.filter;

import android.text.InputFilter;
import android.text.Spanned;
import android.widget.EditText;

import com.selberen.bestcrypt.R;

/**
 * Drops the characters a file name cannot hold (\ / : * ? " < > | and control characters) from
 * typed or pasted text, and tells the user on the field.
 */
public class SpecialCharactersFilter implements InputFilter {
    private static final String FORBIDDEN = "\\/:*?\"<>|";
    private final EditText editText;

    public SpecialCharactersFilter(EditText editText) {
        this.editText = editText;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = new StringBuilder(end - start);
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (FORBIDDEN.indexOf(c) < 0 && !Character.isISOControl(c)) {
                kept.append(c);
            }
        }
        if (kept.length() == end - start) {
            return null;
        }
        editText.setError(editText.getContext().getString(R.string.symbol_not_allowed));
        return kept;
    }
}
