package com.zomato.photofilters.imageprocessors.subfilters;

import android.graphics.Color;

import com.zomato.photofilters.geometry.Point;
import com.zomato.photofilters.imageprocessors.SubFilter;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Replacement for the photo filter library's tone curve step: maps the channels through a natural
 * cubic spline through the knots sorted by x, the rgb curve on all three and each colour's on its
 * own. A null curve leaves its channels as they are; before the first knot and after the last the
 * curve keeps their values; of knots with the same x the first counts.
 */
public class ToneCurveSubfilter implements SubFilter {
    private final int[] rgbCurve;
    private final int[] redCurve;
    private final int[] greenCurve;
    private final int[] blueCurve;

    public ToneCurveSubfilter(Point[] rgbKnots, Point[] redKnots, Point[] greenKnots, Point[] blueKnots) {
        rgbCurve = curve(rgbKnots);
        redCurve = curve(redKnots);
        greenCurve = curve(greenKnots);
        blueCurve = curve(blueKnots);
    }

    @Override
    public int process(int pixel) {
        return SubFilter.argb(pixel, redCurve[rgbCurve[Color.red(pixel)]],
                greenCurve[rgbCurve[Color.green(pixel)]], blueCurve[rgbCurve[Color.blue(pixel)]]);
    }

    /** The curve's value at each of 0-255. */
    private static int[] curve(Point[] knots) {
        int[] curve = new int[256];
        for (int v = 0; v < 256; v++) {
            curve[v] = v;
        }
        if (knots == null) {
            return curve;
        }
        Point[] sorted = knots.clone();
        Arrays.sort(sorted, new Comparator<Point>() {
            @Override
            public int compare(Point a, Point b) {
                return Float.compare(a.x, b.x);
            }
        });
        int n = 0;
        float[] x = new float[sorted.length];
        float[] y = new float[sorted.length];
        for (Point knot : sorted) {
            if (n == 0 || knot.x > x[n - 1]) {
                x[n] = knot.x;
                y[n] = knot.y;
                n++;
            }
        }
        // Second derivatives of the natural spline: a tridiagonal system, solved forward and back.
        double[] second = new double[n];
        double[] u = new double[n];
        for (int i = 1; i < n - 1; i++) {
            double sig = (x[i] - x[i - 1]) / (x[i + 1] - x[i - 1]);
            double p = sig * second[i - 1] + 2;
            second[i] = (sig - 1) / p;
            u[i] = (y[i + 1] - y[i]) / (x[i + 1] - x[i]) - (y[i] - y[i - 1]) / (x[i] - x[i - 1]);
            u[i] = (6 * u[i] / (x[i + 1] - x[i - 1]) - sig * u[i - 1]) / p;
        }
        for (int i = n - 2; i > 0; i--) {
            second[i] = second[i] * second[i + 1] + u[i];
        }
        int k = 0;
        for (int v = 0; v < 256; v++) {
            double value;
            if (v <= x[0]) {
                value = y[0];
            } else if (v >= x[n - 1]) {
                value = y[n - 1];
            } else {
                while (v > x[k + 1]) {
                    k++;
                }
                double h = x[k + 1] - x[k];
                double a = (x[k + 1] - v) / h;
                double b = (v - x[k]) / h;
                value = a * y[k] + b * y[k + 1]
                        + ((a * a * a - a) * second[k] + (b * b * b - b) * second[k + 1]) * h * h / 6;
            }
            curve[v] = SubFilter.clamp((float) value);
        }
        return curve;
    }
}
