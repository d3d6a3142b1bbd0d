package com.zomato.photofilters.imageprocessors.subfilters;

import android.graphics.Color;

import com.zomato.photofilters.imageprocessors.SubFilter;

/**
 * Replacement for the photo filter library's contrast step: scales each channel's distance from
 * mid-grey (128) by the factor.
 */
public class ContrastSubfilter implements SubFilter {
    private final float contrast;

    public ContrastSubfilter(float contrast) {
        this.contrast = contrast;
    }

    @Override
    public int process(int pixel) {
        return SubFilter.argb(pixel, scale(Color.red(pixel)), scale(Color.green(pixel)),
                scale(Color.blue(pixel)));
    }

    private float scale(int channel) {
        return 128 + (channel - 128) * contrast;
    }
}
