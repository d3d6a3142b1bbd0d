package com.github.tordeto.pic_picker.listener;

import android.graphics.Bitmap;

/**
 * Listener to call back when there is an picture result.
 */
public interface PicResultListener {

    /**
     * Called with the resulting picture once it is available as a bitmap.
     */
    void onPictureResult(Bitmap bitmap);

}
