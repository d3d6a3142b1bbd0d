/*
 * Callback for launching an activity that returns a result under a request code.
 */
package com.github.tordeto.pic_picker.listener;

import android.content.Intent;

public interface ActivityStarter {
    void startActivityForResult(Intent intent, int requestCode);
}
