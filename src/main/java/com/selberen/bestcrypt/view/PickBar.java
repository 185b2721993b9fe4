/*
 * Builds a horizontal bar in code: a text field that takes the width the button leaves free, then
 * a button. A button click and the keyboard's "go" action both go through firePickRequested, which
 * passes the field's current text to the single registered listener. Setting a listener also makes
 * the bar visible.
 */
package com.selberen.bestcrypt.view;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selberen.bestcrypt.R;

/**
 * Bottom bar of the pick mode: a file name field and a button that hands the typed name to the
 * listener. The keyboard's "go" action does the same.
 */
public class PickBar extends LinearLayout {

    public interface OnPickRequestedListener {
        void pickRequested(String path);
    }

    private final EditText mEditText;
    private final Button mButton;
    private OnPickRequestedListener mListener;

    public PickBar(Context context) {
        this(context, null);
    }

    public PickBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);

        mEditText = new EditText(context);
        mEditText.setSingleLine(true);
        // The URI text variation asks for a keyboard suited to typing paths and names.
        mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        mEditText.setImeOptions(EditorInfo.IME_ACTION_GO);
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    firePickRequested();
                    // Returning true consumes the "go" action; any other action returns false so
                    // the field's default handling still runs.
                    return true;
                }
                return false;
            }
        });
        // Width 0 with weight 1 gives the field all the space the wrap-content button leaves.
        addView(mEditText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        mButton = new Button(context);
        mButton.setText(R.string.pick_button_default);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                firePickRequested();
            }
        });
        addView(mButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * A null or empty text keeps the default button label.
     */
    public void setButtonText(String text) {
        if (text != null && text.length() > 0) {
            mButton.setText(text);
        } else {
            mButton.setText(R.string.pick_button_default);
        }
    }

    public void setText(String text) {
        mEditText.setText(text);
        if (text != null) {
            // Puts the caret after the last character; the null check skips this because a null
            // text has no length.
            mEditText.setSelection(text.length());
        }
    }

    public String getText() {
        return mEditText.getText().toString();
    }

    public void setOnPickRequestedListener(OnPickRequestedListener listener) {
        mListener = listener;
        // Registering a listener makes the bar visible, even if it was hidden before.
        setVisibility(VISIBLE);
    }

    private void firePickRequested() {
        // With no listener set, pick requests are dropped without effect.
        if (mListener != null) {
            mListener.pickRequested(mEditText.getText().toString());
        }
    }
}
