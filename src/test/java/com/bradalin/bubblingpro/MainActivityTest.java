/*
 * Drives the home screen under Robolectric through the ways it opens the bubble editor: the
 * first-run intro leading to a sample, a library pick, the samples list, and the camera after the
 * write permission. It also covers the interstitial ad in lite and full builds. Each test starts
 * from freshApp, taken again in setUp, and most skip the intro through home(). Results go back
 * through receiveResult with the intent the home screen started, and assertEditorOpened then
 * checks the editor intent and the photo saved to myImage.
 */
package com.bradalin.bubblingpro;

import static com.bradalin.bubblingpro.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Context app;

    @Before
    public void setUp() {
        // Runs before every test, so the ad counter, the interstitial, the billing buy response
        // and the preferences start as after a fresh install.
        app = freshApp();
    }

    /**
     * The first-run flag is cleared before the start, so no intro is started and the next started
     * activity is the one caused by a test's click.
     */
    private MainActivity home() {
        skipFirstRun(app);
        return start(MainActivity.class, null);
    }

    /** The bubble editor that the home screen opened, on the photo now in myImage. */
    private void assertEditorOpened(MainActivity home, boolean fromSample) {
        // This takes the started activity off the queue, so a later check sees only newer starts.
        IntentForResult editor = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(BubbleEditorActivity.class.getName(), editor.intent.getComponent().getClassName());
        assertEquals("myImage", editor.intent.getStringExtra("filename"));
        // The default is the opposite of fromSample, so a missing extra fails the check instead of
        // passing by chance.
        assertEquals(fromSample, editor.intent.getBooleanExtra("fromsample", !fromSample));
    }

    @Test
    public void firstRunShowsTheIntroThenOpensTheEditorOnSampleOne() throws Exception {
        // There is no skipFirstRun here, so the home screen starts the intro at once with request
        // code 125.
        MainActivity home = start(MainActivity.class, null);
        IntentForResult intro = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(IntroActivity.class.getName(), intro.intent.getComponent().getClassName());
        assertEquals(125, intro.requestCode);

        IntroActivity introActivity = start(IntroActivity.class, intro.intent);
        // The intro library's done button must finish the intro, and its result code is then
        // handed back to the home screen.
        introActivity.findViewById(com.github.paolorotolo.appintro.R.id.done).performClick();
        assertTrue(introActivity.isFinishing());
        shadowOf(home).receiveResult(intro.intent, shadowOf(introActivity).getResultCode(), null);

        // After the intro the editor opens on sample one, saved 240 pixels wide; pixel (120, 90)
        // must match within 4 per channel.
        assertEditorOpened(home, true);
        Bitmap saved = myImage(app);
        assertEquals(240, saved.getWidth());
        assertColor(Color.rgb(214, 140, 70), saved.getPixel(120, 90), 4);

        // A second start finds the first-run flag cleared and starts nothing.
        MainActivity again = start(MainActivity.class, null);
        assertNull(shadowOf(again).getNextStartedActivityForResult());
    }

    @Test
    public void libraryPickScalesTheImageDownAndOpensTheEditor() throws Exception {
        MainActivity home = home();
        home.findViewById(R.id.imageLibrary).performClick();
        IntentForResult chooser = shadowOf(home).getNextStartedActivityForResult();
        // The library button opens a system chooser with request code 121.
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals(121, chooser.requestCode);

        // A cancelled pick starts nothing.
        shadowOf(home).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(home).getNextStartedActivityForResult());

        // A 3000 by 1500 photo comes back as 2000 by 1000, so the saved image is scaled by two
        // thirds and keeps its 2:1 shape.
        File picture = new File(app.getCacheDir(), "picture.png");
        try (OutputStream out = new FileOutputStream(picture)) {
            photo(3000, 1500, Color.GREEN).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(home).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertEditorOpened(home, false);
        Bitmap saved = myImage(app);
        assertEquals(2000, saved.getWidth());
        assertEquals(1000, saved.getHeight());
    }

    @Test
    public void chosenSampleOpensTheEditorOnIt() throws Exception {
        MainActivity home = home();
        home.findViewById(R.id.imageSamples).performClick();
        IntentForResult samples = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(SamplesActivity.class.getName(), samples.intent.getComponent().getClassName());

        // Backing out of the samples list returns a result with no choice, and the home screen
        // starts nothing.
        SamplesActivity backedOut = start(SamplesActivity.class, samples.intent);
        backedOut.onBackPressed();
        shadowOf(home).receiveResult(samples.intent, shadowOf(backedOut).getResultCode(), shadowOf(backedOut).getResultIntent());
        assertNull(shadowOf(home).getNextStartedActivityForResult());

        SamplesActivity chooser = start(SamplesActivity.class, samples.intent);
        // The list is the first child of the content view, and child 1 is the second sample;
        // clicking it finishes the list with that choice.
        ViewGroup list = (ViewGroup) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
        list.getChildAt(1).performClick();
        assertTrue(chooser.isFinishing());
        shadowOf(home).receiveResult(samples.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());

        assertEditorOpened(home, true);
        Bitmap saved = myImage(app);
        // That sample is saved 180 pixels wide, with the checked colour at (90, 120).
        assertEquals(180, saved.getWidth());
        assertColor(Color.rgb(70, 150, 110), saved.getPixel(90, 120), 4);
    }

    @Test
    public void liteShowsTheInterstitialOnceTheResumesPassThree() {
        skipFirstRun(app);
        // setup resumes once, and the two pause/resume pairs make three resumes, after which the
        // interstitial is ready.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        controller.pause().resume().pause().resume();
        assertTrue(AdManager.isReadyToShow());

        // The first click shows the interstitial instead of the chooser and uses it up; only the
        // second click starts the chooser.
        home.findViewById(R.id.imageLibrary).performClick();
        assertNull(shadowOf(home).getNextStartedActivityForResult());
        assertFalse(AdManager.isReadyToShow());

        home.findViewById(R.id.imageLibrary).performClick();
        assertEquals(121, shadowOf(home).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void fullVersionHidesTheAdsAndShowsNoInterstitial() {
        // With lite off, the banner views end invisible, the native ad is gone and no interstitial
        // exists even after four resumes, so the first click starts the chooser.
        Common.setLite(false);
        skipFirstRun(app);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        controller.pause().resume().pause().resume().pause().resume();
        assertEquals(View.INVISIBLE, home.findViewById(R.id.adView).getVisibility());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.adView2).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.adNative).getVisibility());
        assertNull(AdManager.mInterstitialAd);

        home.findViewById(R.id.imageLibrary).performClick();
        assertEquals(121, shadowOf(home).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void grantedWritePermissionStartsTheCamera() throws Exception {
        MainActivity home = home();
        String[] write = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        int[] granted = {PackageManager.PERMISSION_GRANTED};

        // The grant reported but not held: the picker asks again, with the message.
        home.onRequestPermissionsResult(42, write, granted);
        // The repeated request reuses code 42 and shows permission_message; any activity it
        // started is then taken off so the later null checks see only new starts.
        assertEquals(42, shadowOf(home).getLastRequestedPermission().requestCode);
        assertEquals(app.getString(R.string.permission_message), ShadowToast.getTextOfLatestToast());
        shadowOf(home).getNextStartedActivityForResult();

        // Once the permission is held, another request code such as 7 starts nothing, and so does
        // a denied result.
        shadowOf(home.getApplication()).grantPermissions(write);
        home.onRequestPermissionsResult(7, write, granted);
        home.onRequestPermissionsResult(42, write, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(home).getNextStartedActivityForResult());

        // A grant with no app that handles ACTION_IMAGE_CAPTURE gives a toast and no start.
        home.onRequestPermissionsResult(42, write, granted);
        assertEquals("Can't find the camera app", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivityForResult());

        // Registering a camera activity lets the capture intent resolve, so the next grant starts
        // it.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        home.onRequestPermissionsResult(42, write, granted);
        IntentForResult capture = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());

        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output Uri comes from the app's file provider, and its last path segment names the
        // file in the external cache dir.
        assertEquals(app.getPackageName() + ".fileprovider", output.getAuthority());
        // The camera app writes its photo to the shared temp file.
        try (OutputStream out = new FileOutputStream(new File(app.getExternalCacheDir(), output.getLastPathSegment()))) {
            photo(64, 48, Color.RED).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // RESULT_OK with no data intent is enough: the photo is read from that file and saved to
        // myImage, red at (32, 24).
        shadowOf(home).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertEditorOpened(home, false);
        assertColor(Color.RED, myImage(app).getPixel(32, 24), 4);
    }
}
