package com.selberen.bestcrypt.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.selberen.bestcrypt.constant.AnimationConstants;

/**
 * Holds the file list and zooms it when the folder changes: in when going down into a folder, out
 * when going up. setupAnimations is told the direction before the new folder loads.
 */
public class AnimatedFileListContainer extends FrameLayout {

    private static final float ZOOM_FACTOR = 0.1f;

    public AnimatedFileListContainer(Context context) {
        super(context);
    }

    public AnimatedFileListContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Stops any running zoom before a new folder loads; the zoom itself starts once the direction
     * (1 forward into a sub-folder, -1 backward to a parent, 0 none) picks animateFwd or animateBwd.
     */
    public void setupAnimations(int direction) {
        clearAnimations();
    }

    public void animateFwd() {
        animateFrom(1f - ZOOM_FACTOR);
    }

    public void animateBwd() {
        animateFrom(1f + ZOOM_FACTOR);
    }

    public void clearAnimations() {
        animate().cancel();
        setScaleX(1f);
        setScaleY(1f);
        setAlpha(1f);
    }

    private void animateFrom(float scale) {
        animate().cancel();
        setPivotX(getWidth() / 2f);
        setPivotY(getHeight() / 2f);
        setScaleX(scale);
        setScaleY(scale);
        setAlpha(0f);
        animate().scaleX(1f).scaleY(1f).alpha(1f)
                .setDuration(AnimationConstants.ANIM_DURATION)
                .setStartDelay(AnimationConstants.ANIM_START_DELAY)
                .setInterpolator(new DecelerateInterpolator(AnimationConstants.INTERPOLATOR_EASING_FACTOR))
                .start();
    }
}
