/*
 * Tests the cropper view's crop window directly, and how the crop screen handles an image it
 * cannot read. The first test lays a 200x200 view over a 100x100 photo, so each photo pixel covers
 * two view pixels, and checks the window against the photo's edges and a minimum size.
 */
package com.bradalin.bubblingpro;

import static com.bradalin.bubblingpro.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.theartofdev.edmodo.cropper.CropImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CropperTest {

    @Test
    public void windowStaysWithinThePhotoAndKeepsAMinimumSize() {
        CropImageView view = new CropImageView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 200, 200);
        Bitmap photo = halves(100, 100, Color.RED, Color.GREEN);
        view.setImageBitmap(photo);
        // The window starts as the whole photo.
        assertEquals(new Rect(0, 0, 100, 100), view.getCropRect());

        // The bottom-right corner moves -120 view pixels, which is -60 photo pixels, leaving a 40
        // square at (0, 0, 40, 40).
        drag(view, 200, 200, -120, -120, true);
        assertEquals(new Rect(0, 0, 40, 40), view.getCropRect());
        // Dragging the window's middle far past the corner pins the 40 square against the
        // bottom-right edge, at (60, 60, 100, 100).
        drag(view, 40, 40, 500, 500, true);
        assertEquals(new Rect(60, 60, 100, 100), view.getCropRect());
        // The left edge at view 120, photo 60, moves -60 view pixels, which is 30 photo pixels, to
        // 30.
        drag(view, 120, 120, -60, 0, true);
        assertEquals(new Rect(30, 60, 100, 100), view.getCropRect());

        Bitmap cropped = view.getCroppedImage();
        assertEquals(70, cropped.getWidth());
        // The crop starts at photo x 30, so cropped x 19 is photo 49 in the red half and cropped x
        // 20 is photo 50 in the green half.
        assertEquals(Color.RED, cropped.getPixel(19, 5));
        assertEquals(Color.GREEN, cropped.getPixel(20, 5));

        // Pulling the corner far inward stops at a 12-pixel window, and the photo bitmap stays the
        // same object.
        drag(view, 200, 200, -500, -500, true);
        assertEquals(new Rect(30, 60, 42, 72), view.getCropRect());
        assertSame(photo, view.getmBitmap());
    }

    @Test
    public void unreadableImageFinishesTheCropScreenWithTheError() {
        Uri missing = Uri.fromFile(new File(RuntimeEnvironment.getApplication().getFilesDir(), "missing"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropImageActivity.class).setData(missing);
        // A URI to a file that does not exist makes the screen finish at once, with the error
        // result code and an error in the result.
        CropImageActivity cropScreen = start(CropImageActivity.class, intent);
        assertTrue(cropScreen.isFinishing());
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, shadowOf(cropScreen).getResultCode());
        assertNotNull(CropImage.getActivityResult(shadowOf(cropScreen).getResultIntent()).getError());
    }
}
