package com.github.tordeto.pic_picker.listener;

/**
 * Listener to inform when the camera's temp file can't be created.
 */
public interface ErrorCreatingTempFileForCameraListener {

    /** Called when there was a problem creating a temp file */
    void errorCreatingTempFileForCamera();

}
