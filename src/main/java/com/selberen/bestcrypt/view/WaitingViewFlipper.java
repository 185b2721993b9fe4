package com.selberen.bestcrypt.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * ViewFlipper that can switch to a child after a short delay, so the waiting view is shown only
 * when loading takes longer than that. Any direct switch cancels a pending delayed one.
 */
public class WaitingViewFlipper extends ViewFlipper {

    private static final int WAITING_DELAY = 500; // ms before the waiting view appears

    private int mPendingChild;

    private final Runnable mShowPendingChild = new Runnable() {
        @Override
        public void run() {
            WaitingViewFlipper.super.setDisplayedChild(mPendingChild);
        }
    };

    public WaitingViewFlipper(Context context) {
        super(context);
    }

    public WaitingViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDisplayedChildDelayed(int whichChild) {
        removeCallbacks(mShowPendingChild);
        mPendingChild = whichChild;
        postDelayed(mShowPendingChild, WAITING_DELAY);
    }

    @Override
    public void setDisplayedChild(int whichChild) {
        removeCallbacks(mShowPendingChild);
        super.setDisplayedChild(whichChild);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mShowPendingChild);
        super.onDetachedFromWindow();
    }
}
