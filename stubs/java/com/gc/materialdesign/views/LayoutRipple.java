/*
 * Stand-in for the ripple layout of a material-design widget library that no registry serves.
 * Written from its caller, Review: a layout that ripples when touched, drawn by material-ripple.
 */
package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;

import com.balysv.materialripple.MaterialRippleLayout;

public class LayoutRipple extends MaterialRippleLayout {

    public LayoutRipple(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Higher is faster: the ripple takes 24000 / speed milliseconds to spread. */
    public void setRippleSpeed(int speed) {
        setRippleDuration(Math.max(1, 24000 / Math.max(1, speed)));
    }
}
