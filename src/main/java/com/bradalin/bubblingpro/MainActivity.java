/*
 * Runs the app's start screen, which offers two picture sources: the image library through
 * ImagePicker (request 121) and the bundled samples through SamplesActivity (request 1). A camera
 * route through PicPicker reports to picResultListener. Whatever bitmap results is written by
 * createImageFromBitmap to one private file, and openEditor passes that file name to
 * BubbleEditorActivity. In the lite build the screen loads two banners, a native ad and an
 * interstitial kept in AdManager's static fields, and a ready interstitial takes over a click. On
 * first launch IntroActivity runs (request 125), and its return opens the first sample in the
 * editor.
 */
package com.bradalin.bubblingpro;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.github.tordeto.pic_picker.PicPicker;
import com.github.tordeto.pic_picker.impl.WritePermissionAsker;
import com.github.tordeto.pic_picker.listener.ActivityStarter;
import com.github.tordeto.pic_picker.listener.CantFindCameraAppErrorListener;
import com.github.tordeto.pic_picker.listener.ErrorCreatingTempFileForCameraListener;
import com.github.tordeto.pic_picker.listener.PicResultListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;
import com.mvc.imagepicker.ImagePicker;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

public class MainActivity extends AppCompatActivity implements ActivityStarter, View.OnClickListener {

    /**
     * Per activity instance, so ads load once per instance even though onStart runs each time the
     * screen becomes visible.
     */
    private boolean adInitialized = false;

    private ImageView imgLibrary;
    private ImageView imgSamples;

    private AdView mAdView;
    private AdView mAdView2;
    private NativeExpressAdView mAdNative;

    private Bitmap src;
    /**
     * Passed to WritePermissionAsker; the permission answer comes back through
     * onRequestPermissionsResult.
     */
    private static final int RC_WRITE_EXTERNAL_STORAGE = 42;
    private WritePermissionAsker writePermissionAsker;
    /**
     * Created in onActivityResult for each RESULT_OK and dismissed in createImageFromBitmap.
     */
    private ProgressDialog mDialog = null;

    @Override
    protected void onResume() {
        super.onResume();

        if(Common.isLite()) {
            // Counts resumes in AdManager's shared counter, which onClick logs.
            AdManager.mCounter++;
            Log.d("interstitial resume", String.valueOf(AdManager.mCounter));
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if(Common.isLite() && !adInitialized) {
            // The interstitial lives in a static field, so it is built only once and later
            // instances of this screen reuse it.
            if (AdManager.mInterstitialAd == null) {
                AdManager.mInterstitialAd = new InterstitialAd(this);
                AdManager.mInterstitialAd.setAdUnitId(getString(R.string.banner_ad_intersticial));
                AdManager.requestNewInterstitial();

                // Requests a fresh ad after each close, so the next one can load before it is
                // needed.
                AdManager.mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        AdManager.requestNewInterstitial();
                    }
                });
            }

            adInitialized = true;

            // Each of the three ad views gets a request from its own new builder.
            AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
            adRequestBuilder.addTestDevice("YOUR_TEST_DEVICE_ID");
            AdRequest adRequest = adRequestBuilder.build();
            mAdView.loadAd(adRequest);

            adRequestBuilder = new AdRequest.Builder();
            adRequestBuilder.addTestDevice("YOUR_TEST_DEVICE_ID");
            adRequest = adRequestBuilder.build();
            mAdView2.loadAd(adRequest);

            adRequestBuilder = new AdRequest.Builder();
            adRequestBuilder.addTestDevice("YOUR_TEST_DEVICE_ID");
            AdRequest request = adRequestBuilder.build();
            mAdNative.loadAd(request);
        }

        // INVISIBLE keeps the banners' layout space, while GONE also removes the native ad's
        // space.
        if(!Common.isLite()) {
            mAdView.setVisibility(View.INVISIBLE);
            mAdView2.setVisibility(View.INVISIBLE);
            mAdNative.setVisibility(View.GONE);
        }

        checkFirstRun();
    }

    public void checkFirstRun() {
        // A missing key reads as true, so a new install counts as a first run.
        boolean isFirstRun = getSharedPreferences("PREFERENCE", MODE_PRIVATE)
                .getBoolean("isFirstRun", true);

        if (isFirstRun){
            //Save the state
            getSharedPreferences("PREFERENCE", MODE_PRIVATE)
                    .edit()
                    .putBoolean("isFirstRun", false)
                    .apply();

            showHelp();
        }
    }

    protected void showHelp() {
        Intent i = new Intent(this, IntroActivity.class);
        // Request 125 is handled in onActivityResult for any result code, so leaving the intro
        // always opens a sample.
        startActivityForResult(i, 125);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {

        Common.initPreferences(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        mAdView = (AdView) findViewById(R.id.adView);
        mAdView2 = (AdView) findViewById(R.id.adView2);
        mAdNative = (NativeExpressAdView) findViewById(R.id.adNative);

        imgLibrary = (ImageView) findViewById(R.id.imageLibrary);
        imgLibrary.setClickable(true);
        // Raises each image above its siblings so it receives taps where views overlap.
        imgLibrary.bringToFront();
        imgLibrary.setOnClickListener(this);

        imgSamples = (ImageView) findViewById(R.id.imageSamples);
        imgSamples.setClickable(true);
        imgSamples.bringToFront();
        imgSamples.setOnClickListener(this);

        initPickers();
    }

    private PicResultListener picResultListener = new PicResultListener() {
        // A camera picture takes the same save-and-open route as a library image, marked as not a
        // sample.
        @Override public void onPictureResult(Bitmap thumbnail) {
            Log.d("a", "onPictureResult: ");
            // show the pic and save it

            String filename = createImageFromBitmap(thumbnail);
            openEditor(filename, false);
        }
    };

    private CantFindCameraAppErrorListener cameraAppErrorListener = new CantFindCameraAppErrorListener() {
        @Override public void cantFindCameraApp() {
            Log.e("a", "cantFindCameraApp: ");
            //show error message
            Toast.makeText(MainActivity.this, "Can't find the camera app", Toast.LENGTH_SHORT).show();
        }
    };

    private ErrorCreatingTempFileForCameraListener fileForCameraListener = new ErrorCreatingTempFileForCameraListener() {
        @Override public void errorCreatingTempFileForCamera() {
            Log.e("a", "errorCreatingTempFileForCamera: ");
            //show error message
            Toast.makeText(MainActivity.this, "Error starting camera", Toast.LENGTH_SHORT).show();
        }
    };
    private PicPicker picPicker;

    protected void initPickers() {
        writePermissionAsker = new WritePermissionAsker(this, RC_WRITE_EXTERNAL_STORAGE,
                R.string.permission_message);

        picPicker = new PicPicker(this, picResultListener)
                .setFileForCameraListener(fileForCameraListener)
                .setCameraAppErrorListener(cameraAppErrorListener)
                .setPermissionErrorListener(writePermissionAsker);
    }

    @Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                                     @NonNull int[] grantResults) {
        // When the asker returns true, the camera is launched again.
        if (writePermissionAsker.onRequestPermissionsResult(requestCode, permissions, grantResults))
        {
            picPicker.camera();
        }
    }

    /**
     * Handles results from the intro, the image library, the samples and the camera.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any successful result shows the dialog, including results later consumed by picPicker.
        if(resultCode == RESULT_OK) {
            mDialog = new ProgressDialog(this);
            mDialog.setMessage("Processing image");
            mDialog.show();
        }

        if(requestCode == 125) {
            // Builds the name sample1. If no such drawable exists, the id is 0, decoding gives
            // null, createImageFromBitmap returns null and openEditor shows a toast.
            int imageid =  getResources().getIdentifier("sample" + 1, "drawable", getPackageName());
            Bitmap theImage = BitmapFactory.decodeResource(getResources(), imageid);
            String filename = createImageFromBitmap(theImage);
            openEditor(filename, true);
        }

        if (requestCode == 121 && resultCode == RESULT_OK) {
            Bitmap theImage = ImagePicker.getImageFromResult(this, requestCode, resultCode, data);
            String filename = createImageFromBitmap(theImage);
            openEditor(filename, false);
        }

        if (requestCode == 1 && resultCode == RESULT_OK) {
            // The selection is zero-based and defaults to 0, so selection 2 opens the drawable
            // sample3. openEditor also uses request 1, so a successful return from the editor
            // comes through this branch too.
            int selection = data.getIntExtra("result", 0);
            int imageid =  getResources().getIdentifier("sample" + (selection+1), "drawable", getPackageName());

            Bitmap theImage = BitmapFactory.decodeResource(getResources(), imageid);
            String filename = createImageFromBitmap(theImage);
            openEditor(filename, true);
        }

        // Every result is offered to picPicker as well; only results it does not consume go to the
        // superclass.
        if (!picPicker.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override public void onClick(View view) {
        System.gc();

        if(Common.isLite()) {
            Log.d("interstitial counter", String.valueOf(AdManager.mCounter));

            // A shown interstitial replaces this click's action, so the user has to tap again to
            // open the library or the samples.
            if (AdManager.isReadyToShow()) {
                AdManager.mInterstitialAd.show();
                return;
            }
        }

        if(view == imgLibrary) {
            ImagePicker.pickImage(this,"Select your image:",
                    121, false);
        }

        if(view == imgSamples) {
            openSamples();
        }
    }

    /**
     * Returns the name of the saved file, or null if anything fails. Because the name is always
     * myImage, each call overwrites the previous image.
     */
    public String createImageFromBitmap(Bitmap bitmap) {
        String fileName = "myImage";
        try {
            int width = 2000;
            int height = 2000;
            if (bitmap.getHeight() > height || bitmap.getWidth() > width) {
                // Example: 4000×3000 gives min(2000/4000, 2000/3000) = 0.5, so the image is scaled
                // to 2000×1500. Since both limits are 2000, the two ratios only pick the larger
                // side.
                float scale = Math.min(((float) height / bitmap.getWidth()), ((float) width / bitmap.getHeight()));

                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);

                Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                // The caller's bitmap is recycled here and again after saving, so callers must not
                // use it after this call.
                bitmap.recycle();
                bitmap = scaledBitmap;
            }

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Compresses to JPEG at quality 100 in memory, then writes the bytes to app-private
            // storage.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
            try (FileOutputStream fo = openFileOutput(fileName, MODE_PRIVATE)) {
                fo.write(bytes.toByteArray());
            }
            bitmap.recycle();

        }
        catch (Exception e) {
            e.printStackTrace();
            fileName = null;
        }

        // Dismissed on success and on failure, which closes the dialog opened in onActivityResult.
        if(mDialog != null) {
            mDialog.dismiss();
        }

        return fileName;
    }

    protected void openSamples() {
        Intent i = new Intent(this, SamplesActivity.class);
        startActivityForResult(i, 1);
    }

    protected void openEditor(String filename, boolean fromSamples) {
        // A failed save gives null, so the user sees a toast and the editor is not started.
        if (filename == null) {
            Toast.makeText(this, "Can't open the image", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent i = new Intent(this, BubbleEditorActivity.class);
        i.putExtra("filename", filename);
        i.putExtra("fromsample", fromSamples);
        startActivityForResult(i, 1);
    }
}
