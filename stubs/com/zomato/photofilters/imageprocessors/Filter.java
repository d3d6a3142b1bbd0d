package com.zomato.photofilters.imageprocessors;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * Replacement for the photo filter library's filter, whose pixel work was native code: its
 * subfilters run in Java, in the order added, on a mutable copy of the image. The fields r, g and
 * b are free for the app's own use.
 */
public class Filter {
    public int r;
    public int g;
    public int b;

    private final List<SubFilter> subFilters = new ArrayList<>();

    public void addSubFilter(SubFilter subFilter) {
        subFilters.add(subFilter);
    }

    /** A new bitmap: the input with every subfilter applied; the input stays as it is. */
    public Bitmap processFilter(Bitmap inputImage) {
        Bitmap outputImage = inputImage.copy(Bitmap.Config.ARGB_8888, true);
        int width = outputImage.getWidth();
        int height = outputImage.getHeight();
        int[] pixels = new int[width * height];
        outputImage.getPixels(pixels, 0, width, 0, 0, width, height);
        for (SubFilter subFilter : subFilters) {
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = subFilter.process(pixels[i]);
            }
        }
        outputImage.setPixels(pixels, 0, width, 0, 0, width, height);
        return outputImage;
    }
}
