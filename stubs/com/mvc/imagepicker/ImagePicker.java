package com.mvc.imagepicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

/**
 * Replacement for the image picker library, which no registry serves: a chooser for an image, and
 * the image decoded from the result's Uri. It offers no camera entry; the app takes photos with
 * PicPicker.
 */
public class ImagePicker {

    public static void pickImage(Activity activity, String title, int requestCode, boolean withCamera) {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        activity.startActivityForResult(Intent.createChooser(pick, title), requestCode);
    }

    /** The picked image, or null when the pick was not OK, carries no Uri or cannot be read. */
    public static Bitmap getImageFromResult(Context context, int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return null;
        }
        try (InputStream in = context.getContentResolver().openInputStream(data.getData())) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }
}
