/*
 * Robolectric tests of the filter editor on a 360x640dp screen. Each test saves a 200x200 photo as
 * myImage, starts the editor, and checks what the crop area shows at given photo pixels after taps
 * on thumbnails, mode buttons, the curve and the bars. onView maps photo pixels to view pixels
 * with a centred fit, so checks and drags are written in photo pixels. Most tests use the flat
 * grey LIGHT, which the first filter lowers to CLAMPED, so a single pixel shows whether it lies
 * inside the filtered window.
 */
package com.bradalin.bubblingpro;

import static com.bradalin.bubblingpro.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.theartofdev.edmodo.cropper.CropImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Every test uses this screen size unless it sets its own qualifiers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class EditorActivityTest {

    /**
     * A flat grey above the first filter's 210 ceiling, so that filter visibly changes it.
     */
    private static final int LIGHT = Color.rgb(240, 240, 240);
    /** LIGHT through the first built-in filter, whose curve stops at 210. */
    private static final int CLAMPED = Color.rgb(210, 210, 210);

    private Context app;
    /**
     * Set by open(); area is the crop view inside it.
     */
    private EditorActivity editor;
    private CropImageView area;

    @Before
    public void setUp() {
        app = freshApp();
    }

    private void open(int color, boolean firstRun) throws Exception {
        open(photo(200, 200, color), firstRun);
    }

    private void open(Bitmap photo, boolean firstRun) throws Exception {
        // Every test except the first-run one skips the first-run state, so the tooltips do not
        // appear.
        if (!firstRun) {
            skipFirstRun(app);
        }
        saveMyImage(app, photo);
        editor = start(EditorActivity.class, new Intent(app, EditorActivity.class));
        area = editor.findViewById(R.id.cropImageView);
    }

    private View view(int id) {
        return editor.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        idle();
    }

    /** The photo's pixel (x, y) as the area view shows it. */
    private int shown(int x, int y) {
        float[] at = onView(x, y);
        return pixels(area).getPixel((int) at[0], (int) at[1]);
    }

    private float[] onView(float x, float y) {
        // A centred fit of the 200x200 photo: scale is the smaller side ratio, and the margins
        // centre the photo. For example, a 300x400 area gives scale 1.5, x offset 0 and y offset
        // 50.
        float scale = Math.min(area.getWidth() / 200f, area.getHeight() / 200f);
        return new float[]{(area.getWidth() - 200 * scale) / 2 + x * scale, (area.getHeight() - 200 * scale) / 2 + y * scale};
    }

    /** A finger on the area at the photo's pixel (x, y), moved by (dx, dy) photo pixels. */
    private void dragArea(float x, float y, float dx, float dy, boolean up) {
        float[] from = onView(x, y);
        float[] to = onView(x + dx, y + dy);
        // The drag is sent in view pixels, as the difference between the two mapped points.
        drag(area, from[0], from[1], to[0] - from[0], to[1] - from[1], up);
        idle();
    }

    private View thumbnail(int position) {
        RecyclerView thumbnails = editor.findViewById(R.id.thumbnails);
        // Returns null if that position has not been laid out.
        return thumbnails.getLayoutManager().findViewByPosition(position);
    }

    private static String tooltipText() {
        return ((TextView) latestPopup().getContentView()).getText().toString();
    }

    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static void slide(SeekBar bar, float fraction, boolean up) {
        // The touch x for a fraction of the track between the paddings; 0.5 is the middle of the
        // bar.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        touch(bar, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_MOVE, x, bar.getHeight() / 2f);
        // Without the final UP the bar stays held, which the preview test relies on.
        if (up) {
            touch(bar, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f);
        }
        idle();
    }

    @Test
    public void opensInAutoModeWithEightThumbnailsAndATapFiltersTheArea() throws Exception {
        open(LIGHT, false);
        RecyclerView thumbnails = editor.findViewById(R.id.thumbnails);
        // Eight thumbnails, with both manual and full panes hidden at first. Thumbnail 0 shows the
        // plain photo and thumbnail 1 the clamping filter.
        assertEquals(8, thumbnails.getAdapter().getItemCount());
        assertEquals(View.INVISIBLE, view(R.id.manualFilters).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.fullFilters).getVisibility());
        Bitmap original = ((BitmapDrawable) ((ImageView) thumbnail(0)).getDrawable()).getBitmap();
        Bitmap filtered = ((BitmapDrawable) ((ImageView) thumbnail(1)).getDrawable()).getBitmap();
        assertColor(LIGHT, original.getPixel(10, 10), 0);
        assertColor(CLAMPED, filtered.getPixel(10, 10), 0);

        // A tap applies that thumbnail's filter to the area, and thumbnail 0 returns it to the
        // plain photo.
        thumbnail(1).performClick();
        assertColor(CLAMPED, shown(100, 100), 0);
        thumbnail(0).performClick();
        assertColor(LIGHT, shown(100, 100), 0);
    }

    @Test
    public void launcherListsTheFilterEditorWhichStartsInANewProcessOnSampleOne() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<String> entries = new ArrayList<>();
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(launch, 0)) {
            entries.add(entry.activityInfo.name);
        }
        // Both the main activity and the filter editor are listed in the launcher.
        assertTrue(entries.containsAll(Arrays.asList(MainActivity.class.getName(), EditorActivity.class.getName())));

        // Clearing the shared preferences field, as in a new process, must still let the editor
        // start and load eight thumbnails.
        Common.preferences = null;
        editor = start(EditorActivity.class, launch.setClass(app, EditorActivity.class));
        assertEquals(8, ((RecyclerView) view(R.id.thumbnails)).getAdapter().getItemCount());
    }

    @Test
    public void freshInstallShowsTheTooltipsOneAfterAnother() throws Exception {
        open(LIGHT, true);
        // The tooltips come in this order, each closed by a tap on its text; after the fourth,
        // none is showing.
        String[] starts = {"Move and resize", "Use one of our", "Real time", "Unleash"};
        for (String start : starts) {
            assertTrue(latestPopup().isShowing());
            assertTrue(tooltipText(), tooltipText().startsWith(start));
            latestPopup().getContentView().performClick();
        }
        assertFalse(latestPopup().isShowing());
    }

    @Test
    public void basicBarsMakeAToneCurveOfTheArea() throws Exception {
        open(LIGHT, false);
        click(R.id.basicButton);
        // Basic mode shows the three bars and hides the thumbnails.
        assertEquals(View.VISIBLE, view(R.id.manualFilters).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.thumbnails).getVisibility());

        SeekBar top = editor.findViewById(R.id.filter3);
        slide(editor.findViewById(R.id.filter1), 0.2f, true);
        slide(editor.findViewById(R.id.filter2), 0.5f, true);
        slide(top, 0.8f, true);
        // The top bar at 80% gives about 204, 0.8 of 255, and the flat photo is mapped to that
        // level.
        int level = top.getProgress();
        assertEquals(204, level, 3);
        assertColor(Color.rgb(level, level, level), shown(100, 100), 1);
    }

    @Test
    public void fullInLiteOpensThePurchasePopupAndStaysLite() throws Exception {
        open(LIGHT, false);
        // In lite, full mode opens the purchase popup instead of the full pane. Purchasing without
        // payment and closing both leave the app lite and the pane hidden.
        click(R.id.fullButton);
        PopupWindow popup = latestPopup();
        assertTrue(popup.isShowing());
        assertEquals(View.INVISIBLE, view(R.id.fullFilters).getVisibility());
        popup.getContentView().findViewById(R.id.purchaseButton).performClick();
        assertFalse(popup.isShowing());
        assertTrue(Common.isLite());

        click(R.id.fullButton);
        latestPopup().getContentView().findViewById(R.id.closeButton).performClick();
        assertFalse(latestPopup().isShowing());
        assertEquals(View.INVISIBLE, view(R.id.fullFilters).getVisibility());
    }

    @Test
    public void fullPanesFilterTheAreaByTheirRules() throws Exception {
        // Full mode needs the app out of lite.
        Common.setLite(false);
        open(Color.rgb(160, 128, 96), false);
        click(R.id.fullButton);
        assertEquals(View.VISIBLE, view(R.id.fullFilters).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.curveLayout).getVisibility());
        // Opening full mode shows the curve pane and its tooltip.
        assertTrue(tooltipText().startsWith("Adjust curve level"));

        View curve = view(R.id.curveView);
        // Dragging the curve's middle up a quarter of its height raises the mid tones, so green
        // 128 gains more than 40; reset restores the photo.
        drag(curve, curve.getWidth() / 2f, curve.getHeight() / 2f, 0, -curve.getHeight() / 4f, true);
        assertTrue(Color.green(shown(100, 100)) > 128 + 40);
        click(R.id.resetButton);
        assertColor(Color.rgb(160, 128, 96), shown(100, 100), 0);

        // Preview is switched before the tone pane opens. The bars below are set with setProgress,
        // and each resetTone restores the photo.
        click(R.id.previewButton);
        click(R.id.toneButton);
        assertEquals(View.VISIBLE, view(R.id.toneLayout).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.curveLayout).getVisibility());
        ((SeekBar) view(R.id.sbBrightness)).setProgress(306);
        // Brightness 306 adds 50 to each channel: 160, 128, 96 become 210, 178, 146.
        assertColor(Color.rgb(210, 178, 146), shown(100, 100), 0);
        click(R.id.resetTone);
        ((SeekBar) view(R.id.sbContrast)).setProgress(150);
        // Contrast 150 halves each channel's distance from 128: 160 becomes 144 and 96 becomes
        // 112.
        assertColor(Color.rgb(144, 128, 112), shown(100, 100), 0);
        click(R.id.resetTone);
        ((SeekBar) view(R.id.sbSaturation)).setProgress(200);
        // Saturation 200 gives a grey of 134, the luma 0.299*160 + 0.587*128 + 0.114*96 rounded.
        assertColor(Color.rgb(134, 134, 134), shown(100, 100), 1);
        click(R.id.resetTone);
        assertColor(Color.rgb(160, 128, 96), shown(100, 100), 0);

        click(R.id.colorButton);
        assertEquals(View.VISIBLE, view(R.id.colorLayout).getVisibility());
        ((SeekBar) view(R.id.sbRed)).setProgress(50);
        ((SeekBar) view(R.id.sbBlue)).setProgress(20);
        // Red 50 and blue 20 shift only their own channels: 160+50 and 96+20.
        assertColor(Color.rgb(210, 128, 116), shown(100, 100), 0);
        click(R.id.resetColor);
        assertColor(Color.rgb(160, 128, 96), shown(100, 100), 0);
    }

    @Test
    @Config(qualifiers = "w240dp-h640dp")
    public void histogramFollowsTheAreaOnlyWhileOn() throws Exception {
        Common.setLite(false);
        open(halves(200, 200, Color.WHITE, Color.DKGRAY), false);
        click(R.id.fullButton);
        View histogram = view(R.id.histView);
        Bitmap empty = pixels(histogram);
        // The histogram stays blank until switched on, then draws the whole area; the WHITE and
        // DKGRAY halves make its counts change when the window changes.
        click(R.id.histogramButton);
        assertEquals(R.drawable.hist_on, shadowOf(((ImageButton) view(R.id.histogramButton)).getDrawable()).getCreatedFromResId());
        Bitmap whole = pixels(histogram);
        assertFalse(whole.sameAs(empty));

        // Pulling the bottom-right corner to (100, 100) leaves the top-left quarter, whose
        // histogram differs from the whole.
        dragArea(200, 200, -100, -100, true);
        Bitmap quarter = pixels(histogram);
        assertFalse(quarter.sameAs(whole));
        assertFalse(quarter.sameAs(empty));

        click(R.id.histogramButton);
        assertEquals(R.drawable.hist_off, shadowOf(((ImageButton) view(R.id.histogramButton)).getDrawable()).getCreatedFromResId());
        // Once switched off, a later window change leaves the histogram as it was.
        dragArea(100, 100, 100, 100, true);
        assertTrue(pixels(histogram).sameAs(quarter));
    }

    @Test
    public void previewDecidesWhetherTheAreaRefreshesWhileDraggedOrOnRelease() throws Exception {
        Common.setLite(false);
        open(LIGHT, false);
        thumbnail(1).performClick();
        // The window is shrunk to the top-left quarter, and only inside it does the filter show.
        dragArea(200, 200, -100, -100, true);
        assertColor(CLAMPED, shown(50, 50), 0);
        assertColor(LIGHT, shown(150, 150), 0);

        // Without preview, moving the window with the finger still down leaves the area unchanged
        // until the UP refreshes it.
        dragArea(50, 50, 100, 100, false);
        assertColor(LIGHT, shown(150, 150), 0);
        touch(area, MotionEvent.ACTION_UP, 0, 0);
        assertColor(CLAMPED, shown(150, 150), 0);

        // With preview on, the area refreshes while the finger is still moving.
        click(R.id.previewButton);
        dragArea(150, 150, -100, -100, false);
        assertColor(CLAMPED, shown(50, 50), 0);
        touch(area, MotionEvent.ACTION_UP, 0, 0);

        click(R.id.fullButton);
        click(R.id.toneButton);
        ((SeekBar) view(R.id.sbBrightness)).setProgress(200);
        // Brightness 200 lowers 240 by 56, the same offset rule by which 306 added 50.
        assertColor(Color.rgb(184, 184, 184), shown(50, 50), 0);
        // Preview is switched again, so a held slide keeps 184, and only the release at 75%
        // brightens the area to white.
        click(R.id.previewButton);
        slide((SeekBar) view(R.id.sbBrightness), 0.75f, false);
        assertColor(Color.rgb(184, 184, 184), shown(50, 50), 0);
        slide((SeekBar) view(R.id.sbBrightness), 0.75f, true);
        assertColor(Color.WHITE, shown(50, 50), 0);
    }

    @Test
    public void saveWritesTheWholePhotoWithTheFilteredAreaToPictures() throws Exception {
        open(LIGHT, false);
        // Granted up front, so save writes the file without asking.
        shadowOf(editor.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        thumbnail(1).performClick();
        dragArea(200, 200, -100, -100, true);
        click(R.id.save);
        // The file goes to Pictures/Bubbler. The whole 200x200 photo is saved with the filter only
        // in the top-left window, within 3 per channel for JPEG loss.
        File[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Bubbler").listFiles();
        assertEquals(1, files.length);
        Bitmap saved = BitmapFactory.decodeFile(files[0].getPath());
        assertEquals(200, saved.getWidth());
        assertColor(CLAMPED, saved.getPixel(50, 50), 3);
        assertColor(LIGHT, saved.getPixel(150, 150), 3);
    }
}
