package com.selberen.bestcrypt.filter;

import android.text.InputFilter;
import android.text.Spanned;
import android.widget.EditText;

import com.selberen.bestcrypt.R;

import java.nio.charset.Charset;

/**
 * Keeps a file name within the 255 bytes (UTF-8) that file systems allow: input that would pass
 * the limit is cut, and the user is told on the field.
 */
public class NameLengthFilter implements InputFilter {
    private static final int MAX_NAME_BYTES = 255;
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private final EditText editText;

    public NameLengthFilter(EditText editText) {
        this.editText = editText;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String rest = dest.subSequence(0, dstart).toString() + dest.subSequence(dend, dest.length());
        int room = MAX_NAME_BYTES - rest.getBytes(UTF_8).length;
        String input = source.subSequence(start, end).toString();
        if (input.getBytes(UTF_8).length <= room) {
            return null;
        }
        int keep = 0;
        while (keep < input.length()) {
            int next = input.offsetByCodePoints(keep, 1);
            if (input.substring(0, next).getBytes(UTF_8).length > room) {
                break;
            }
            keep = next;
        }
        editText.setError(editText.getContext().getString(R.string.name_too_long));
        return input.substring(0, keep);
    }
}
