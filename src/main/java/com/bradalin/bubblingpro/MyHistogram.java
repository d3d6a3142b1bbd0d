/*
 * Provides a custom view that counts a bitmap's pixels into 256 bins for each of red, green, blue
 * and weighted brightness, then draws each channel as a filled outline. loadHistogram zeroes and
 * fills colourBins, finds maxY across all four channels, sets loaded, and posts a redraw to the
 * main thread. onDraw paints nothing until loaded is true, and it scales every channel by the same
 * maxY, so their heights can be compared. init sizes the bins and picks offset from the screen
 * density.
 */
package com.bradalin.bubblingpro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

public class MyHistogram extends View {
    /**
     * One bin per 8-bit channel value, 0 to 255.
     */
    private int SIZE = 256;
    private int maxY;

    private boolean loading;
    /**
     * Indexed first by RED, GREEN, BLUE or WHITE, then by channel value.
     */
    private int[][] colourBins;
    private int NUMBER_OF_COLOURS = 4;
    public final int RED = 0, GREEN = 1, BLUE = 2, WHITE = 3;

    /**
     * Written by loadHistogram and read by onDraw on the UI thread.
     */
    private volatile boolean loaded = false;
    /**
     * When false, all four channels are drawn in plain white.
     */
    private boolean isColored = true;
    private float offset = 1.0f;
    private boolean calculateHistogram = false;

    public MyHistogram(Context context) {
        super(context);
        init();
    }

    public MyHistogram(Context context, AttributeSet attrs){
        super(context, attrs);
        init();
    }

    public MyHistogram(Context context, AttributeSet attrs, int style){
        super(context, attrs, style);
        init();
    }

    private void init() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Densities not listed here, such as extra-extra-high, keep the default 1.0.
        if (metrics.densityDpi == DisplayMetrics.DENSITY_LOW) {
            offset = 0.75f;
        } else if (metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
            offset = 1.0f;
        } else if (metrics.densityDpi == DisplayMetrics.DENSITY_TV) {
            offset = 1.33f;
        } else if (metrics.densityDpi == DisplayMetrics.DENSITY_HIGH) {
            offset = 1.5f;
        } else if (metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH) {
            offset = 2.0f;
        }

        Log.e("NIRAV", "" + offset);
        colourBins = new int[NUMBER_OF_COLOURS][];
        for (int i = 0; i < NUMBER_OF_COLOURS; i++) {
            colourBins[i] = new int[SIZE];
        }
        loaded = false;
    }

    /**
     * The brightness of the colour, from its red, green and blue weighted as the eye sees them.
     */
    public static int white(int colour) {
        // The weights sum to 1000, so the result stays within 0 to 255. For example, pure red
        // gives 299×255/1000 = 76.
        return (299 * Color.red(colour) + 587 * Color.green(colour) + 114 * Color.blue(colour)) / 1000;
    }

    public void loadHistogram(Bitmap bi, EditorActivity callback) {

        // A call made while a load is running is ignored.
        if (!loading) {
            loading = true;
            if (bi != null) {
                for (int i = 0; i < NUMBER_OF_COLOURS; i++) {
                    for (int j = 0; j < SIZE; j++) {
                        // Bins are cleared first so counts from an earlier bitmap do not add up.
                        colourBins[i][j] = 0;
                    }
                }
                for (int x = 0; x < bi.getWidth(); x++) {
                    for (int y = 0; y < bi.getHeight(); y++) {
                        int sample = bi.getPixel(x, y);
                        colourBins[RED][Color.red(sample)]++;
                        colourBins[GREEN][Color.green(sample)]++;
                        colourBins[BLUE][Color.blue(sample)]++;
                        colourBins[WHITE][white(sample)]++;
                    }
                }
                maxY = 0;
                for (int i = 0; i < NUMBER_OF_COLOURS; i++) {
                    for (int j = 0; j < SIZE; j++) {
                        if (maxY < colourBins[i][j]) {
                            maxY = colourBins[i][j];
                        }
                    }
                }
                loaded = true;
            } else {
                // A null bitmap leaves the view blank on its next draw.
                loaded = false;
            }
            loading = false;

            // View.invalidate must run on the UI thread, so the redraw is posted through the main
            // looper, which lets this method run on a background thread.
            Handler mainHandler = new Handler(getContext().getMainLooper());
            final MyHistogram histogram = this;
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    histogram.invalidate();
                }
            };

            mainHandler.post(myRunnable);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (loaded) {
            int y;
            Log.e("NIRAV", "Height : " + getHeight() + ", Width : " + getWidth());
            // The bins are spread over the view's width, so the last bin ends inside the view.
            float xInterval = getWidth() / (SIZE + 1f);
            Paint wallpaint;
            Path wallpath;
            // Channels are painted in index order, so the brightness outline is drawn over the
            // colours.
            for (int i = 0; i < NUMBER_OF_COLOURS; i++) {
                wallpaint = new Paint();
                if (isColored) {
                    if (i == RED) {
                        wallpaint.setColor(ResourcesCompat.getColor(getResources(), R.color.lightred, null));
                    } else if (i == GREEN) {
                        wallpaint.setColor(ResourcesCompat.getColor(getResources(), R.color.lightgreen, null));
                    } else if (i == BLUE) {
                        wallpaint.setColor(ResourcesCompat.getColor(getResources(), R.color.lightblue, null));
                    } else if (i == WHITE) {
                        wallpaint.setColor(ResourcesCompat.getColor(getResources(), R.color.lightgrey, null));
                    }
                } else {
                    wallpaint.setColor(Color.WHITE);
                }

                wallpaint.setStyle(Paint.Style.FILL);
                wallpath = new Path();
                wallpath.reset();
                // Starting at the bottom-left corner makes the fill close along the bottom edge.
                wallpath.moveTo(0, getHeight());
                for (int j = 0; j < SIZE; j++) {
                    // A bin equal to maxY gives y = height + 100. With a 300-pixel view that is
                    // 400, so its point sits 100 pixels above the top.
                    y = (int) (((double) colourBins[i][j] / (double) maxY) * (getHeight() + 100));
                    wallpath.lineTo(j * xInterval, getHeight() - y);
                }
                // The path closes below the last bin's point.
                wallpath.lineTo((SIZE - 1) * xInterval, getHeight());
                canvas.drawPath(wallpath, wallpaint);
            }
        }
    }
}
