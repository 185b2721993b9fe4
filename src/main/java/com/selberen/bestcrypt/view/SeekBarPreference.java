/*
 * Reads the bounds once in the constructor, defaulting to 0 and 100, and maps the stored value
 * onto slider progress 0..(max - min) by subtracting minValue. The value comes in through
 * onSetInitialValue, is clamped and offset when the dialog is bound, and is added back onto
 * minValue when the dialog closes. For example, with min 10 and max 50, a stored 70 shows as
 * progress 40, which reads as 50.
 */
package com.selberen.bestcrypt.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selberen.bestcrypt.R;

/**
 * A whole-number setting chosen with a slider in a dialog (layout preference_dialog_seekbar),
 * between the minValue and maxValue attributes. The value is stored as an int, the form the
 * readers in OptionsFragment and SizeExceedDialog use.
 */
public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
    private final int minValue;
    private final int maxValue;
    private int value;
    private SeekBar seekBar;
    private TextView currentValue;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.com_selberen_bestcrypt_view_SeekBarPreference);
        minValue = a.getInt(R.styleable.com_selberen_bestcrypt_view_SeekBarPreference_minValue, 0);
        maxValue = a.getInt(R.styleable.com_selberen_bestcrypt_view_SeekBarPreference_maxValue, 100);
        // The TypedArray is recycled as soon as both bounds are read.
        a.recycle();
        setDialogLayoutResource(R.layout.preference_dialog_seekbar);
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
        // Each set both persists the int and shows it as the summary text.
        persistInt(value);
        setSummary(String.valueOf(value));
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // If the default-value attribute is absent, the default falls back to minValue.
        return a.getInt(index, minValue);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // When restoring, the current field is the fallback if nothing is persisted; that is 0
        // before any set.
        setValue(restorePersistedValue ? getPersistedInt(value) : (Integer) defaultValue);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        ((TextView) view.findViewById(R.id.min_value)).setText(String.valueOf(minValue));
        ((TextView) view.findViewById(R.id.max_value)).setText(String.valueOf(maxValue));
        currentValue = (TextView) view.findViewById(R.id.current_value);
        seekBar = (SeekBar) view.findViewById(R.id.seekbar);
        // For example, min 10 and max 50 give a slider range of 0..40.
        seekBar.setMax(maxValue - minValue);
        seekBar.setOnSeekBarChangeListener(this);
        // Clamps first, so an out-of-range stored value such as 5 with min 10 starts at progress
        // 0.
        seekBar.setProgress(Math.min(Math.max(value, minValue), maxValue) - minValue);
        currentValue.setText(String.valueOf(seekBar.getProgress() + minValue));
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        int chosen = seekBar.getProgress() + minValue;
        // Only a positive close that the change listener accepts stores the value; on cancel the
        // old value stays.
        if (positiveResult && callChangeListener(chosen)) {
            setValue(chosen);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Keeps the label showing the real value rather than the raw progress offset.
        currentValue.setText(String.valueOf(progress + minValue));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
