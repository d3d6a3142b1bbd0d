package com.zomato.photofilters.imageprocessors;

import android.graphics.Color;

/**
 * Replacement for the photo filter library's subfilter, whose pixel work was native code: one step
 * of a Filter, done in Java on each pixel.
 */
public interface SubFilter {

    /** The ARGB pixel after this step. */
    int process(int pixel);

    /** The pixel's own alpha with the given channels, each rounded and clamped to 0-255. */
    static int argb(int pixel, float red, float green, float blue) {
        return Color.argb(Color.alpha(pixel), clamp(red), clamp(green), clamp(blue));
    }

    static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
