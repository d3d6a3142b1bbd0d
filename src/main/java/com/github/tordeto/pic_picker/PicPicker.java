/*
 * Runs the camera capture flow. camera() checks the write permission, creates a temp JPEG in the
 * external cache, wraps it in a FileProvider URI and starts the camera app; later,
 * onActivityResult decodes that file for the result listener. Each failing step reports to its own
 * listener and stops there. photoFile is the state shared by the two calls, so camera() must run
 * before a matching result comes back, and the activityStarter must also be a Context.
 */
package com.github.tordeto.pic_picker;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;

import com.github.tordeto.pic_picker.listener.ActivityStarter;
import com.github.tordeto.pic_picker.listener.CantFindCameraAppErrorListener;
import com.github.tordeto.pic_picker.listener.ErrorCreatingTempFileForCameraListener;
import com.github.tordeto.pic_picker.listener.NeedWritePermissionErrorListener;
import com.github.tordeto.pic_picker.listener.PicResultListener;

import java.io.File;
import java.io.IOException;

/**
 * Takes a photo with the device's camera app into a temp file and hands it to the
 * PicResultListener as a Bitmap. The ActivityStarter is the activity that owns the picker and
 * passes its results to onActivityResult.
 */
public class PicPicker {

    /**
     * Marks the camera's result in onActivityResult, so it must not clash with the host's other
     * request codes.
     */
    private static final int RC_CAMERA = 7601;

    private final ActivityStarter activityStarter;
    private final PicResultListener picResultListener;
    private ErrorCreatingTempFileForCameraListener fileForCameraListener;
    private CantFindCameraAppErrorListener cameraAppErrorListener;
    private NeedWritePermissionErrorListener permissionErrorListener;
    /**
     * Set on each camera() call and read when the result arrives; a later call replaces it.
     */
    private File photoFile;

    public PicPicker(ActivityStarter activityStarter, PicResultListener picResultListener) {
        this.activityStarter = activityStarter;
        this.picResultListener = picResultListener;
    }

    /**
     * Each setter returns this, so the setters can be chained after the constructor.
     */
    public PicPicker setFileForCameraListener(ErrorCreatingTempFileForCameraListener listener) {
        fileForCameraListener = listener;
        return this;
    }

    public PicPicker setCameraAppErrorListener(CantFindCameraAppErrorListener listener) {
        cameraAppErrorListener = listener;
        return this;
    }

    public PicPicker setPermissionErrorListener(NeedWritePermissionErrorListener listener) {
        permissionErrorListener = listener;
        return this;
    }

    public void camera() {
        // Throws ClassCastException unless the starter is also a Context, such as an Activity.
        Context context = (Context) activityStarter;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The permission listener has to be set before any call reaches this branch.
            permissionErrorListener.needWritePermission();
            return;
        }
        try {
            photoFile = File.createTempFile("camera", ".jpg", context.getExternalCacheDir());
        } catch (IOException e) {
            fileForCameraListener.errorCreatingTempFileForCamera();
            return;
        }
        // The authority, the package name plus .fileprovider, must match the provider declared for
        // the app; the write grant lets the camera app store the photo into the file.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context,
                        context.getPackageName() + ".fileprovider", photoFile))
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // No installed app handles the capture intent, so the error is reported and nothing is
        // started.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            cameraAppErrorListener.cantFindCameraApp();
            return;
        }
        activityStarter.startActivityForResult(intent, RC_CAMERA);
    }

    /** Returns false for a request code that is not the picker's own. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != RC_CAMERA) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK) {
            // decodeFile returns null for a file it cannot decode, and that null is passed on to
            // the listener.
            picResultListener.onPictureResult(BitmapFactory.decodeFile(photoFile.getPath()));
        }
        // Returns true for any result with the picker's code, including a cancelled one, so the
        // host knows the result was handled.
        return true;
    }
}
