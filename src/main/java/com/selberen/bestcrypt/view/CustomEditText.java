/*
 * An EditText whose text size follows a two-finger pinch. Each constructor installs the same touch
 * listener. The listener records the gesture phase in the shared touchState field. On each move
 * while pinching, it passes the ratio of the current finger spread to the previous spread to
 * pinch, which resizes the text within fixed bounds. Events the listener does not consume return
 * false, so the EditText still handles ordinary single-finger touches.
 */
package com.selberen.bestcrypt.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

public class CustomEditText extends EditText {

    /**
     * Values for touchState: no finger down, one finger down (also after the second finger lifts),
     * and two or more fingers down.
     */
    private final int IDLE = 0;
    private final int TOUCH = 1;
    private final int PINCH = 2;

    /**
     * Lives on the view, while each listener keeps its own finger spreads; it is only read to
     * decide whether a move event scales the text.
     */
    private int touchState = IDLE;

    /**
     * Holds the listener created in whichever constructor ran; all three constructors build
     * identical copies, so a change to the gesture logic must be made in each of them.
     */
    View.OnTouchListener MyOnTouchListener;

    public CustomEditText(Context context) {
        super(context);
        MyOnTouchListener = new View.OnTouchListener() {
            double distInitial = 1.0;
            double distCurrent = 1.0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                // Masking drops the pointer index bits. For example, a second finger landing
                // reports 0x105 (index 1 with ACTION_POINTER_DOWN), and the mask leaves 0x05, so
                // the case below matches whichever finger it is.
                int actualaction = action & MotionEvent.ACTION_MASK;

                switch(actualaction) {
                    case MotionEvent.ACTION_DOWN:
                        // Not consumed, so the EditText still places the cursor and handles taps
                        // as usual.
                        touchState = TOUCH;
                        break;

                    // A second finger starts a pinch. Its spread is the baseline for the first
                    // ratio in the gesture. Consuming the event keeps it from the EditText.
                    case MotionEvent.ACTION_POINTER_DOWN:
                        touchState = PINCH;
                        distInitial = calculateDistanceBetweenFingers(event);
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        if (touchState == PINCH) {
                            distCurrent = calculateDistanceBetweenFingers(event);
                            // Ratio to the spread at the previous event. For example, fingers
                            // 200 px apart then and 300 px now give 1.5.
                            double scaleFactor = (distCurrent/distInitial);
                            pinch(scaleFactor);
                            // Making the current spread the next baseline keeps each ratio
                            // incremental. Spreads of 200, 300 and 450 px give two steps of 1.5,
                            // and pinch clamps each step on its own.
                            distInitial = distCurrent;
                            return true;
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        // The last finger left the screen, so the gesture is over.
                        touchState = IDLE;
                        break;

                    case MotionEvent.ACTION_POINTER_UP:
                        // One finger remains. Moves stop scaling until another pointer-down sets a
                        // fresh baseline, so the stale distInitial is never used.
                        touchState = TOUCH;
                        break;
                }
                return false;
            }

            // Straight-line distance between pointers 0 and 1. For example, dx 30 and dy 40 give
            // 50. This needs at least two pointers, which holds on pointer-down and while in the
            // pinch state; with three fingers only the first two count.
            private double calculateDistanceBetweenFingers(MotionEvent event) {
                float x, y;
                double d;
                x = event.getX(0) - event.getX(1);
                y = event.getY(0) - event.getY(1);
                d = Math.sqrt(x*x + y*y);
                return d;
            }
        };

        setOnTouchListener(MyOnTouchListener);
    }


    /**
     * Constructor used when the view is inflated from layout XML; it installs the same pinch
     * listener as the constructor above.
     */
    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        MyOnTouchListener = new View.OnTouchListener() {
            double distInitial = 1.0;
            double distCurrent = 1.0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                int actualaction = action & MotionEvent.ACTION_MASK;

                switch(actualaction) {
                    case MotionEvent.ACTION_DOWN:
                        touchState = TOUCH;
                        break;

                    case MotionEvent.ACTION_POINTER_DOWN:
                        touchState = PINCH;
                        distInitial = calculateDistanceBetweenFingers(event);
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        if (touchState == PINCH) {
                            distCurrent = calculateDistanceBetweenFingers(event);
                            double scaleFactor = (distCurrent/distInitial);
                            pinch(scaleFactor);
                            distInitial = distCurrent;
                            return true;
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        touchState = IDLE;
                        break;

                    case MotionEvent.ACTION_POINTER_UP:
                        touchState = TOUCH;
                        break;
                }
                return false;
            }

            private double calculateDistanceBetweenFingers(MotionEvent event) {
                float x, y;
                double d;
                x = event.getX(0) - event.getX(1);
                y = event.getY(0) - event.getY(1);
                d = Math.sqrt(x*x + y*y);
                return d;
            }
        };

        setOnTouchListener(MyOnTouchListener);
    }

    /**
     * Constructor taking a default style attribute; it installs the same pinch listener again.
     */
    public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        MyOnTouchListener = new View.OnTouchListener() {
            double distInitial = 1.0;
            double distCurrent = 1.0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                int actualaction = action & MotionEvent.ACTION_MASK;

                switch(actualaction) {
                    case MotionEvent.ACTION_DOWN:
                        touchState = TOUCH;
                        break;

                    case MotionEvent.ACTION_POINTER_DOWN:
                        touchState = PINCH;
                        distInitial = calculateDistanceBetweenFingers(event);
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        if (touchState == PINCH) {
                            distCurrent = calculateDistanceBetweenFingers(event);
                            double scaleFactor = (distCurrent/distInitial);
                            pinch(scaleFactor);
                            distInitial = distCurrent;
                            return true;
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        touchState = IDLE;
                        break;

                    case MotionEvent.ACTION_POINTER_UP:
                        touchState = TOUCH;
                        break;
                }
                return false;
            }

            private double calculateDistanceBetweenFingers(MotionEvent event) {
                float x, y;
                double d;
                x = event.getX(0) - event.getX(1);
                y = event.getY(0) - event.getY(1);
                d = Math.sqrt(x*x + y*y);
                return d;
            }
        };

        setOnTouchListener(MyOnTouchListener);
    }

    /**
     * Clamps the step to 0.5–2.0, scales the current size and clamps the result to 24–96 px. For
     * example, 40 px with a factor of 3.0 becomes 2.0 and gives 80 px. 60 px with a factor of 2.0
     * gives 120, which is capped at 96.
     */
    private void pinch(double factor) {
        factor = Math.max( 0.5, Math.min(factor, 2.0));
        double newSize = getTextSize() * factor;
        newSize =  Math.max(24.0f, Math.min((float)newSize, 96.0f));
        // The pixel unit matches getTextSize, which returns pixels. The one-argument setTextSize
        // would read the value as sp and rescale it by the font scale on every step.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)newSize);
    }

}
