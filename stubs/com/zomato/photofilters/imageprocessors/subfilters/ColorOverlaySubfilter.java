package com.zomato.photofilters.imageprocessors.subfilters;

import android.graphics.Color;

import com.zomato.photofilters.imageprocessors.SubFilter;

/**
 * Replacement for the photo filter library's colour overlay step: adds depth times each colour
 * part to its channel.
 */
public class ColorOverlaySubfilter implements SubFilter {
    private final int depth;
    private final float red;
    private final float green;
    private final float blue;

    public ColorOverlaySubfilter(int depth, float red, float green, float blue) {
        this.depth = depth;
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    @Override
    public int process(int pixel) {
        return SubFilter.argb(pixel, Color.red(pixel) + depth * red,
                Color.green(pixel) + depth * green, Color.blue(pixel) + depth * blue);
    }
}
