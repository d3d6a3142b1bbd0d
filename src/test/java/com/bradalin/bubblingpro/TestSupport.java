package com.bradalin.bubblingpro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.android.vending.billing.IInAppBillingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.OutputStream;

/** What the tests share: a fresh app, photos, a view's pixels and a finger's drags. */
final class TestSupport {

    private TestSupport() {
    }

    /** The app as after a fresh install in a new process, the preferences set up as MainActivity does. */
    static Context freshApp() {
        // AdManager keeps its interstitial and counter in statics that outlive a single test, so
        // each test starts from zero.
        AdManager.mInterstitialAd = null;
        AdManager.mCounter = 0;
        // The billing stub's buy response is also static. It goes back to unavailable unless a
        // test sets another.
        IInAppBillingService.Stub.setBuyResponse(IInAppBillingService.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
        Context app = RuntimeEnvironment.getApplication();
        Common.initPreferences(app);
        return app;
    }

    static void skipFirstRun(Context app) {
        // commit() writes synchronously, so the flag is stored before the next activity reads it.
        app.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit().putBoolean("isFirstRun", false).commit();
    }

    static Bitmap photo(int width, int height, int color) {
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        photo.eraseColor(color);
        return photo;
    }

    /** A photo whose left half has one colour and right half another. */
    static Bitmap halves(int width, int height, int left, int right) {
        Bitmap photo = photo(width, height, right);
        // width / 2 rounds down: a width of 5 gives two left columns and three right.
        for (int x = 0; x < width / 2; x++) {
            for (int y = 0; y < height; y++) {
                photo.setPixel(x, y, left);
            }
        }
        return photo;
    }

    /** Writes the photo to the private file myImage, as the home screen does. */
    static void saveMyImage(Context app, Bitmap photo) throws Exception {
        try (OutputStream out = app.openFileOutput("myImage", Context.MODE_PRIVATE)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static Bitmap myImage(Context app) throws Exception {
        return BitmapFactory.decodeStream(app.openFileInput("myImage"));
    }

    /** Starts an activity with the intent that its caller sends, taken to resumed and laid out. */
    static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        // Runs the tasks posted to the main looper during startup, so their effects are visible to
        // the test.
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Bitmap pixels(View view) {
        // The view must already be laid out. A width or height of 0 makes createBitmap throw
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Alpha is not compared, and each colour channel may differ by up to the tolerance.
     */
    static void assertColor(int expected, int actual, int tolerance) {
        String message = String.format("expected #%08X, was #%08X", expected, actual);
        assertEquals(message, Color.red(expected), Color.red(actual), tolerance);
        assertEquals(message, Color.green(expected), Color.green(actual), tolerance);
        assertEquals(message, Color.blue(expected), Color.blue(actual), tolerance);
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger put down at (x, y), moved by (dx, dy) and lifted; up false keeps it down. */
    static void drag(View view, float x, float y, float dx, float dy, boolean up) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        // Moves halfway and then to the end, so the view sees an intermediate point.
        touch(view, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2);
        touch(view, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        if (up) {
            touch(view, MotionEvent.ACTION_UP, x + dx, y + dy);
        }
    }
}
