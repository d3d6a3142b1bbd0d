package com.zomato.photofilters.imageprocessors.subfilters;

import android.graphics.Color;

import com.zomato.photofilters.imageprocessors.SubFilter;

/** Replacement for the photo filter library's brightness step: adds the value to each channel. */
public class BrightnessSubfilter implements SubFilter {
    private final int brightness;

    public BrightnessSubfilter(int brightness) {
        this.brightness = brightness;
    }

    @Override
    public int process(int pixel) {
        return SubFilter.argb(pixel, Color.red(pixel) + brightness, Color.green(pixel) + brightness,
                Color.blue(pixel) + brightness);
    }
}
