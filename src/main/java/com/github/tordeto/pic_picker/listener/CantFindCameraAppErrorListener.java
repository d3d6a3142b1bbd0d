package com.github.tordeto.pic_picker.listener;

/** Listener to inform when we failed to find a suitable camera app */
public interface CantFindCameraAppErrorListener {

    /** Called when it failed to find a suitable camera app */
    void cantFindCameraApp();

}
