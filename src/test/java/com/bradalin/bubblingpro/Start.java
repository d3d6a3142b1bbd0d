package com.bradalin.bubblingpro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric as the launcher does on a fresh install: each launcher entry in a
 * new process, taken to resumed, its window written as a PNG whose path is printed
 * (target/home.png for the home screen, target/filters.png for the filter editor), on a phone
 * 360 dp wide.
 * Run: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class Start {

    @Test
    public void start() throws Exception {
        screenshot(MainActivity.class, "home");
    }

    @Test
    public void filters() throws Exception {
        screenshot(EditorActivity.class, "filters");
    }

    private static void screenshot(Class<? extends Activity> entry, String name) throws Exception {
        // Clears the cached preferences, so the launch initialises them again as in a new process.
        Common.preferences = null;
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity activity = TestSupport.start(entry, launch);
        Bitmap screen = TestSupport.pixels(activity.getWindow().getDecorView());
        // The path is relative to the working directory. If target/ is missing, FileOutputStream
        // throws FileNotFoundException.
        File file = new File("target/" + name + ".png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(file);
    }
}
