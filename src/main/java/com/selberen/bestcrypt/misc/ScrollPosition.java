package com.selberen.bestcrypt.misc;

/**
 * A list scroll state: the first visible position and the top offset of its view.
 */
public class ScrollPosition {
    public final int index;
    public final int top;

    public ScrollPosition(int index, int top) {
        this.index = index;
        this.top = top;
    }
}
