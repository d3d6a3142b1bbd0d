/*
 * Checks the photo filter library's per-pixel maths. A Filter runs its subfilters in order on a
 * copy of the bitmap, and each subfilter tested clamps channels to 0 to 255 and keeps alpha. Tone
 * curves pass smoothly through their knots and hold their end values outside them.
 */
package com.bradalin.bubblingpro;

import static com.bradalin.bubblingpro.TestSupport.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.zomato.photofilters.geometry.Point;
import com.zomato.photofilters.imageprocessors.Filter;
import com.zomato.photofilters.imageprocessors.SubFilter;
import com.zomato.photofilters.imageprocessors.subfilters.BrightnessSubfilter;
import com.zomato.photofilters.imageprocessors.subfilters.ColorOverlaySubfilter;
import com.zomato.photofilters.imageprocessors.subfilters.ContrastSubfilter;
import com.zomato.photofilters.imageprocessors.subfilters.SaturationSubfilter;
import com.zomato.photofilters.imageprocessors.subfilters.ToneCurveSubfilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhotoFiltersTest {

    @Test
    public void filterRunsItsSubfiltersInOrderOnACopy() {
        Bitmap shown = photo(4, 4, Color.rgb(100, 100, 100));
        Filter brightenThenFlatten = new Filter();
        brightenThenFlatten.addSubFilter(new BrightnessSubfilter(100));
        brightenThenFlatten.addSubFilter(new ContrastSubfilter(0));
        Filter flattenThenBrighten = new Filter();
        flattenThenBrighten.addSubFilter(new ContrastSubfilter(0));
        flattenThenBrighten.addSubFilter(new BrightnessSubfilter(100));

        // Grey 100 brightened by 100 gives 200, which contrast 0 then flattens to 128; flattening
        // first gives 128, then brightening gives 228.
        assertColor(Color.rgb(128, 128, 128), brightenThenFlatten.processFilter(shown).getPixel(1, 1), 0);
        assertColor(Color.rgb(228, 228, 228), flattenThenBrighten.processFilter(shown).getPixel(1, 1), 0);
        // The source bitmap stays unchanged, and an empty filter returns the same colours.
        assertEquals(Color.rgb(100, 100, 100), shown.getPixel(1, 1));
        assertColor(Color.rgb(100, 100, 100), new Filter().processFilter(shown).getPixel(1, 1), 0);
    }

    @Test
    public void subfiltersFollowTheirRulesClampAndKeepAlpha() {
        int pixel = Color.argb(77, 250, 128, 20);
        // Brightness adds its value to each channel and clamps: 250+50 clamps to 255, and 20-50
        // clamps to 0.
        assertEquals(Color.argb(77, 255, 178, 70), new BrightnessSubfilter(50).process(pixel));
        assertEquals(Color.argb(77, 200, 78, 0), new BrightnessSubfilter(-50).process(pixel));
        // Contrast scales each channel's distance from 128. With 2, 250 gives 372, clamped to 255,
        // and 20 gives 0; with 0.5, 250 gives 189 and 20 gives 74.
        assertEquals(Color.argb(77, 255, 128, 0), new ContrastSubfilter(2).process(pixel));
        assertEquals(Color.argb(77, 189, 128, 74), new ContrastSubfilter(0.5f).process(pixel));
        // Saturation 0 gives the weighted grey 0.299·250 + 0.587·128 + 0.114·20 ≈ 152, and
        // saturation 1 leaves the pixel as it was.
        assertEquals(Color.argb(77, 152, 152, 152), new SaturationSubfilter(0).process(pixel));
        assertEquals(pixel, new SaturationSubfilter(1).process(pixel));
        // The overlay adds depth times each channel's factor: 250+50 clamps to 255, 128+0 stays at
        // 128, and 20+20 gives 40.
        assertEquals(Color.argb(77, 255, 128, 40), new ColorOverlaySubfilter(100, 0.5f, 0, 0.2f).process(pixel));
    }

    private static int grey(SubFilter curve, int level) {
        // A grey pixel has equal channels, so reading red alone is enough to check a grey curve.
        return Color.red(curve.process(Color.rgb(level, level, level)));
    }

    @Test
    public void toneCurvePassesSmoothlyThroughItsKnotsAndKeepsTheEndValues() {
        // The knots are given out of order and are still hit exactly; below the first knot at 40,
        // the output holds its value of 20.
        SubFilter raised = new ToneCurveSubfilter(new Point[]{new Point(255, 235), new Point(40, 20), new Point(128, 190)}, null, null, null);
        assertEquals(20, grey(raised, 40));
        assertEquals(190, grey(raised, 128));
        assertEquals(235, grey(raised, 255));
        assertEquals(20, grey(raised, 0));
        // Neighbouring levels differ by at most 3.
        for (int level = 1; level < 256; level++) {
            assertTrue(Math.abs(grey(raised, level) - grey(raised, level - 1)) <= 3);
        }
        // A straight line from (40, 20) to (128, 190) gives 105 at 84, so the curve bows above
        // that line.
        assertTrue(grey(raised, 84) > 105);

        // Repeated knots are accepted; past the last knot at 210, the output holds 210.
        SubFilter clamped = new ToneCurveSubfilter(new Point[]{new Point(0, 0), new Point(210, 210), new Point(0, 0)}, null, null, null);
        assertEquals(100, grey(clamped, 100));
        assertEquals(210, grey(clamped, 240));

        // Only the red curve is given, and it inverts red: 100 becomes 155 while green and blue
        // stay at 100.
        SubFilter redOnly = new ToneCurveSubfilter(null, new Point[]{new Point(0, 255), new Point(255, 0)}, null, null);
        assertEquals(Color.rgb(155, 100, 100), redOnly.process(Color.rgb(100, 100, 100)));
    }
}
