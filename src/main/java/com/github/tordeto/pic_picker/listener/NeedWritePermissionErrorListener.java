/*
 * Callback invoked to report that write permission is needed.
 */
package com.github.tordeto.pic_picker.listener;

public interface NeedWritePermissionErrorListener {

    void needWritePermission();

}
