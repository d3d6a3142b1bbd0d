package com.github.tordeto.pic_picker.impl;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import com.github.tordeto.pic_picker.listener.NeedWritePermissionErrorListener;

/** Shows why the write permission is needed and asks for it with the given request code. */
public class WritePermissionAsker implements NeedWritePermissionErrorListener {

    private final Activity activity;
    private final int requestCode;
    private final int messageResId;

    public WritePermissionAsker(Activity activity, int requestCode, int messageResId) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.messageResId = messageResId;
    }

    @Override
    public void needWritePermission() {
        // The reason is shown on every call, before the system dialog.
        Toast.makeText(activity, messageResId, Toast.LENGTH_LONG).show();
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
    }

    /** True only for this asker's own request code, when the permission was granted. */
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is read, because needWritePermission asks for a single permission.
        // An empty result counts as not granted.
        return requestCode == this.requestCode && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
    }
}
