package com.selberen.bestcrypt.constant;

/**
 * Class representing animation parameters constants.
 */
public class AnimationConstants {
    public static final int ANIM_DURATION = 200; // Animation Duration
    public static final int ANIM_START_DELAY = 10; // Animation Start Delay
    /**
     * Kept as float because interpolator factors are float, unlike the int timings above.
     */
    public static final float INTERPOLATOR_EASING_FACTOR = 2f;
}
