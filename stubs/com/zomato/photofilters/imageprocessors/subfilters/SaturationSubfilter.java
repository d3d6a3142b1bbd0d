package com.zomato.photofilters.imageprocessors.subfilters;

import android.graphics.Color;

import com.zomato.photofilters.imageprocessors.SubFilter;

/**
 * Replacement for the photo filter library's saturation step: scales each channel's distance from
 * the pixel's own grey (its luma) by the factor, so 0 gives grey and 1 leaves the pixel.
 */
public class SaturationSubfilter implements SubFilter {
    private final float saturation;

    public SaturationSubfilter(float saturation) {
        this.saturation = saturation;
    }

    @Override
    public int process(int pixel) {
        int red = Color.red(pixel);
        int green = Color.green(pixel);
        int blue = Color.blue(pixel);
        float grey = 0.299f * red + 0.587f * green + 0.114f * blue;
        return SubFilter.argb(pixel, grey + (red - grey) * saturation,
                grey + (green - grey) * saturation, grey + (blue - grey) * saturation);
    }
}
