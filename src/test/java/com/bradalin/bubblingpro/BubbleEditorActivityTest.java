/*
 * Robolectric tests of the bubble editor. Each test starts the editor on a 400x400 red photo saved
 * as myImage, presses its buttons or sends touches to its bubble view, and checks rendered pixels,
 * saved files, dialogs and popups. The helpers read the view's pixels, measure a bubble's radius
 * and build drags and two-finger pinches. The tests also check the lite limits: a cap on bubbles
 * for photos, a watermark on saved images and the purchase popup.
 */
package com.bradalin.bubblingpro;

import static com.bradalin.bubblingpro.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.theartofdev.edmodo.cropper.CropImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class BubbleEditorActivityTest {

    /** Red under the blue tint of the edit mode (alpha 100). */
    private static final int TINTED_RED = Color.rgb(155, 0, 100);

    /**
     * A new application context for each test, set in setUp.
     */
    private Context app;

    @Before
    public void setUp() throws Exception {
        // Every test starts from this red photo, saved under the name that editor() tells the
        // activity to open.
        app = freshApp();
        saveMyImage(app, photo(400, 400, Color.RED));
    }

    private BubbleEditorActivity editor(boolean fromSample) {
        // fromsample true marks the image as a bundled sample, which the lite bubble limit does
        // not apply to.
        Intent intent = new Intent(app, BubbleEditorActivity.class).putExtra("filename", "myImage").putExtra("fromsample", fromSample);
        return start(BubbleEditorActivity.class, intent);
    }

    private static int centre(BubbleEditorActivity editor) {
        View view = editor.bubbleView;
        // New bubbles appear here: pure RED shows through a bubble, and the tinted red shows
        // outside one.
        return pixels(view).getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    /** How far right of the centre the see-through red reaches. */
    private static int radius(BubbleEditorActivity editor) {
        View view = editor.bubbleView;
        Bitmap shown = pixels(view);
        // Steps right along the centre row while the pixel is pure RED. For a bubble centred on
        // the view the count is its radius in pixels, and it is 0 when the centre is not inside a
        // bubble.
        int r = 0;
        while (shown.getPixel(view.getWidth() / 2 + r, view.getHeight() / 2) == Color.RED) {
            r++;
        }
        return r;
    }

    private static PopupWindow purchasePopup() {
        // The latest popup the application has shown, which in these tests is the purchase popup.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static int resId(ImageButton button) {
        // The drawable resource the button was given, used to tell the on and off icons apart.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void opensOnMyImageUnderTheBlueTint() {
        // With no bubbles, the whole photo lies under the tint.
        assertColor(TINTED_RED, centre(editor(false)), 2);

        // With myImage deleted, the editor opens on some other image, and this check pins down
        // that image's tinted centre.
        app.deleteFile("myImage");
        assertColor(Color.rgb(130, 85, 143), centre(editor(false)), 3);
    }

    @Test
    public void addCutsABubbleAndRemoveTakesItAway() {
        BubbleEditorActivity editor = editor(false);
        // A new bubble at the centre shows the photo's pure red, and removing it brings the tint
        // back.
        editor.addCircle.performClick();
        assertEquals(Color.RED, centre(editor));
        editor.removeCircle.performClick();
        assertColor(TINTED_RED, centre(editor), 2);
    }

    @Test
    public void liteStopsAtSixBubblesOnAPhotoButNotOnASample() {
        BubbleEditorActivity editor = editor(false);
        // Seven adds on a photo in lite: the seventh is refused, the count stays at 6 and the
        // purchase popup opens.
        for (int i = 0; i < 7; i++) {
            editor.addCircle.performClick();
        }
        assertEquals(6, editor.bubbles);
        assertTrue(purchasePopup().isShowing());
        // The close button hides the popup again.
        editor.closeButton.performClick();
        assertFalse(purchasePopup().isShowing());

        BubbleEditorActivity sample = editor(true);
        // On a sample, all seven adds succeed.
        for (int i = 0; i < 7; i++) {
            sample.addCircle.performClick();
        }
        assertEquals(7, sample.bubbles);
    }

    /**
     * Builds one event for count fingers on a horizontal line through (x, y). Finger 0 sits at x -
     * span/2 and every other finger at x + span/2, so two fingers are span apart; for example x
     * 200 and span 240 put the fingers at 80 and 320.
     */
    private static MotionEvent fingers(int action, float x, float y, float span, int count) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x + (i == 0 ? -span : span) / 2;
            coords[i].y = y;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        long now = SystemClock.uptimeMillis();
        // downTime and eventTime are both now, with no meta state, unit precision, device 0 and no
        // flags.
        return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void dragMovesTheSelectedBubbleAndPinchResizesIt() {
        BubbleEditorActivity editor = editor(false);
        View view = editor.bubbleView;
        int cx = view.getWidth() / 2;
        int cy = view.getHeight() / 2;
        editor.addCircle.performClick();

        // Moves the bubble 110 pixels up: the centre turns tinted and the red shows at the new
        // spot. The drag back then restores the centre.
        drag(view, cx, cy, 0, -110, true);
        assertColor(TINTED_RED, centre(editor), 2);
        assertEquals(Color.RED, pixels(view).getPixel(cx, cy - 110));
        drag(view, cx, cy - 110, 0, 110, true);
        assertEquals(Color.RED, centre(editor));

        int before = radius(editor);
        // Spreading the fingers from 200 to 300 apart, 1.5 times, must grow the radius by more
        // than a fifth, and the bubble stays centred.
        pinch(view, cx, cy, false, 200, 220, 240, 260, 280, 300);
        assertTrue(radius(editor) > before * 1.2);
        assertEquals(Color.RED, centre(editor));

        // Closing the fingers from 540 to 200 apart shrinks the bubble.
        pinch(view, cx, cy, false, 540, 580, 200);
        int shrunk = radius(editor);
        // After an add and a remove, a pinch that ends in ACTION_CANCEL must leave the radius
        // unchanged, and a drag from the centre still moves the bubble 300 pixels to the left.
        editor.addCircle.performClick();
        editor.removeCircle.performClick();
        pinch(view, cx, cy, true, 200, 240, 240);
        assertEquals(shrunk, radius(editor));
        drag(view, cx, cy, -300, 0, true);
        assertColor(TINTED_RED, centre(editor), 2);
    }

    /** Two fingers put down at the first span and moved through the rest, then lifted or cancelled by the system. */
    private static void pinch(View view, int cx, int cy, boolean cancel, int... spans) {
        // The last span is used for the closing events.
        int last = spans[spans.length - 1];
        // Pointer index 1 shifted into the action's index bits, so POINTER_DOWN and POINTER_UP
        // refer to the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // One finger goes down, then the second, then one move is sent for each span, starting
        // with the first span.
        view.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, cx, cy, spans[0], 1));
        view.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | second, cx, cy, spans[0], 2));
        for (int span : spans) {
            view.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, cx, cy, span, 2));
        }
        // A cancel ends both fingers at once; otherwise the second finger lifts first, then the
        // first.
        if (cancel) {
            view.dispatchTouchEvent(fingers(MotionEvent.ACTION_CANCEL, cx, cy, last, 2));
        } else {
            view.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP | second, cx, cy, last, 2));
            view.dispatchTouchEvent(fingers(MotionEvent.ACTION_UP, cx, cy, last, 1));
        }
    }

    @Test
    public void previewShowsTheTintSolidWithoutRimsAndEditHalfSeeThroughWithRims() {
        BubbleEditorActivity editor = editor(false);
        editor.addCircle.performClick();
        // rimX is 4 pixels past the bubble's edge on the centre row, where edit mode draws a dark
        // rim.
        int r = radius(editor);
        View view = editor.bubbleView;
        int rimX = view.getWidth() / 2 + r + 4;

        assertColor(Color.BLACK, pixels(view).getPixel(rimX, view.getHeight() / 2), 2);
        // Preview draws the tint solid, so both the rim spot and a corner pixel are pure blue, and
        // the preview and edit icons switch to on and off.
        editor.previewButton.performClick();
        assertEquals(R.drawable.preview_on, resId(editor.previewButton));
        assertEquals(R.drawable.edit, resId(editor.editButton));
        assertEquals(Color.BLUE, pixels(view).getPixel(rimX, view.getHeight() / 2));
        assertEquals(Color.BLUE, pixels(view).getPixel(2, 2));

        editor.editButton.performClick();
        // Back in edit mode the icons switch again, and the tint near the top edge, outside the
        // bubble, is half see-through once more.
        assertEquals(R.drawable.edit_on, resId(editor.editButton));
        assertEquals(R.drawable.preview, resId(editor.previewButton));
        assertColor(TINTED_RED, pixels(view).getPixel(view.getWidth() / 2, 10), 2);
    }

    private static AlertDialog colourDialog(BubbleEditorActivity editor) {
        // Opens the ambilwarna colour picker and taps the middle of the hue bar, so the new colour
        // differs from the old one.
        editor.colorButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View hue = dialog.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewHue);
        touch(hue, MotionEvent.ACTION_DOWN, hue.getWidth() / 2f, hue.getHeight() / 2f);
        return dialog;
    }

    private static int colour(AlertDialog dialog, int viewId) {
        // A swatch's colour is read from its ColorDrawable background.
        return ((ColorDrawable) dialog.findViewById(viewId).getBackground()).getColor();
    }

    @Test
    public void colourDialogSetsTheTintOnOkAndKeepsItOnCancel() {
        BubbleEditorActivity editor = editor(false);
        AlertDialog dialog = colourDialog(editor);
        // The old-colour swatch shows the current tint, blue.
        assertEquals(Color.BLUE, colour(dialog, yuku.ambilwarna.R.id.ambilwarna_oldColor));
        int picked = colour(dialog, yuku.ambilwarna.R.id.ambilwarna_newColor);
        assertNotEquals(Color.BLUE, picked);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(picked, editor.bubbleView.backgroundColor);

        dialog = colourDialog(editor);
        // Cancel keeps the colour picked on the earlier OK.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(picked, editor.bubbleView.backgroundColor);
    }

    @Test
    public void autoButtonTakesTheToneColourAndIsHiddenOnANarrowLayout() {
        BubbleEditorActivity editor = editor(false);
        // Hidden on the default narrow layout, yet a click still sets the tint to the expected
        // colour, within 1 per channel.
        assertEquals(View.GONE, editor.autoButton.getVisibility());
        editor.autoButton.performClick();
        assertColor(Color.rgb(173, 90, 30), editor.bubbleView.backgroundColor, 1);
    }

    @Test
    @Config(qualifiers = "w600dp")
    public void autoButtonShowsOnAWideLayout() {
        assertEquals(View.VISIBLE, editor(false).autoButton.getVisibility());
    }

    private static File[] saved() {
        File[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Photo bubbling").listFiles();
        // listFiles returns null when the folder does not exist; that case becomes an empty array.
        return files == null ? new File[0] : files;
    }

    /** How many pixels of the watermark's first line differ from the view as shown. */
    private static int watermarked(Bitmap saved, Bitmap shown) {
        // Counts pixels in rows 75 to 99 whose red channel in the saved image is more than 60
        // above the shown one, the marks the watermark adds there.
        int changed = 0;
        for (int x = 0; x < shown.getWidth(); x++) {
            for (int y = 75; y < 100; y++) {
                changed += Color.red(saved.getPixel(x, y)) - Color.red(shown.getPixel(x, y)) > 60 ? 1 : 0;
            }
        }
        return changed;
    }

    @Test
    public void saveWritesTheViewToPicturesWithTheWatermarkInLite() {
        BubbleEditorActivity editor = editor(false);
        // Without the write permission nothing is saved, and a permission request with code 1 is
        // made.
        editor.saveButton.performClick();
        assertEquals(0, saved().length);
        assertEquals(1, shadowOf(editor).getLastRequestedPermission().requestCode);

        shadowOf(editor.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        editor.addCircle.performClick();
        editor.saveButton.performClick();
        File[] files = saved();
        assertEquals(1, files.length);
        // The name is six dash-separated numbers, a four-digit one followed by five two-digit
        // ones, ending in .jpg.
        assertTrue(files[0].getName().matches("\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d\\.jpg"));
        Bitmap jpeg = BitmapFactory.decodeFile(files[0].getPath());
        Bitmap shown = pixels(editor.bubbleView);
        assertEquals(shown.getWidth(), jpeg.getWidth());
        // 30 pixels below the centre, inside the added bubble, the JPEG keeps the red within 8 per
        // channel despite compression.
        assertColor(Color.RED, jpeg.getPixel(shown.getWidth() / 2, shown.getHeight() / 2 + 30), 8);
        // More than 100 brighter pixels in the band mean the lite watermark was drawn.
        assertTrue(watermarked(jpeg, shown) > 100);

        Dialog dialog = ShadowDialog.getLatestDialog();
        // Saving shows a dialog titled Saved and, in lite, the purchase popup as well.
        assertEquals("Saved", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertTrue(purchasePopup().isShowing());

        // With the first file deleted and lite turned off, the next save has almost no watermark,
        // fewer than 10 changed pixels.
        files[0].delete();
        Common.setLite(false);
        editor.saveButton.performClick();
        assertTrue(watermarked(BitmapFactory.decodeFile(saved()[0].getPath()), pixels(editor.bubbleView)) < 10);
    }

    /** Robolectric answers MediaStore's getBitmap with a blank bitmap; this reads the image as Android does. */
    @Implements(MediaStore.Images.Media.class)
    public static class ReadingMedia {
        /**
         * Replaces the static getBitmap. try-with-resources closes the stream, and decodeStream
         * returns null for data it cannot read.
         */
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    @Test
    @Config(shadows = ReadingMedia.class)
    public void cropReplacesThePhotoWithTheCroppedWindow() throws Exception {
        // A 200x100 photo with a red left half and a green right half, so the cropped result can
        // be told apart by colour.
        saveMyImage(app, halves(200, 100, Color.RED, Color.GREEN));
        BubbleEditorActivity editor = editor(false);
        editor.cropButton.performClick();
        // The crop button starts the cropper for a result with the library's request code,
        // pointing at the app's private myImage file.
        IntentForResult crop = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, crop.requestCode);
        assertEquals(new File(app.getFilesDir(), "myImage"), new File(crop.intent.getData().getPath()));

        CropImageActivity cropScreen = start(CropImageActivity.class, crop.intent);
        ViewGroup layout = (ViewGroup) ((ViewGroup) cropScreen.findViewById(android.R.id.content)).getChildAt(0);
        CropImageView window = (CropImageView) layout.getChildAt(0);
        // The photo is fitted into the window keeping its aspect ratio and centred: scale is the
        // smaller ratio, and left and top are the margins.
        float scale = Math.min(window.getWidth() / 200f, window.getHeight() / 100f);
        float left = (window.getWidth() - 200 * scale) / 2;
        float top = (window.getHeight() - 100 * scale) / 2;
        // Drags the bottom-right corner from (200, 100) to the photo's centre, giving (0, 0, 100,
        // 50), then drags that window by its middle (50, 25) by (100, 50), so it covers (100, 50)
        // to (200, 100).
        drag(window, left + 200 * scale, top + 100 * scale, -100 * scale, -50 * scale, true);
        drag(window, left + 50 * scale, top + 25 * scale, 100 * scale, 50 * scale, true);
        assertEquals(new Rect(100, 50, 200, 100), window.getCropRect());
        ((Button) layout.getChildAt(1)).performClick();
        // The crop button returns OK with a 100x50 image file.
        assertEquals(Activity.RESULT_OK, shadowOf(cropScreen).getResultCode());
        Intent result = shadowOf(cropScreen).getResultIntent();
        Bitmap cropped = BitmapFactory.decodeFile(result.getData().getPath());
        assertEquals(100, cropped.getWidth());
        assertEquals(50, cropped.getHeight());

        // Handing the result back to the editor replaces the photo with the green crop, so a new
        // bubble at the centre shows green.
        shadowOf(editor).receiveResult(crop.intent, Activity.RESULT_OK, result);
        editor.addCircle.performClick();
        assertEquals(Color.GREEN, centre(editor));
    }

    @Test
    public void helpOpensTheIntro() {
        BubbleEditorActivity editor = editor(false);
        // Help starts IntroActivity.
        editor.helpButton.performClick();
        assertEquals(IntroActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void purchaseStaysLiteUnpaidAndTurnsFullWhenAlreadyOwned() {
        BubbleEditorActivity editor = editor(false);
        // In lite, save opens the purchase popup; its purchase button closes it without payment,
        // and the app stays lite.
        editor.saveButton.performClick();
        editor.purchaseButton.performClick();
        assertFalse(purchasePopup().isShowing());
        assertTrue(Common.isLite());

        // With the stubbed billing service answering 7 to a buy, the second purchase button turns
        // the app full, hides the second ad and shrinks the first ad to height 1.
        IInAppBillingService.Stub.setBuyResponse(7);
        editor.saveButton.performClick();
        editor.purchaseButton2.performClick();
        assertFalse(Common.isLite());
        assertEquals(View.GONE, editor.findViewById(R.id.adViewEditor2).getVisibility());
        assertEquals(1, editor.findViewById(R.id.adViewEditor).getLayoutParams().height);
    }
}
