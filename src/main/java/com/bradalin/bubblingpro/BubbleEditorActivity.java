/*
 * Screen for editing an image inside the bubble view. It loads the saved image, or a bundled
 * sample, and sends every toolbar click through one onClick dispatcher. It can also save the
 * rendered view as a JPEG in the public Pictures folder. The lite/full flag in Common drives much
 * of the flow: lite mode binds the in-app billing service in onStart, limits added bubbles, stamps
 * a text watermark on saved images and shows a purchase popup, while purchased() collapses the two
 * banner ads. Crop and purchase results both return through onActivityResult, told apart by
 * request code.
 */
package com.bradalin.bubblingpro;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import yuku.ambilwarna.AmbilWarnaDialog;

public class BubbleEditorActivity extends Activity implements View.OnClickListener {

    protected BubbleView bubbleView;
    protected ImageButton addCircle;
    protected ImageButton removeCircle;
    protected ImageButton editButton;
    protected ImageButton previewButton;
    protected ImageButton autoButton;
    protected ImageButton colorButton;
    protected ImageButton saveButton;
    protected ImageButton cropButton;
    protected ImageButton helpButton;
    protected Bitmap theImage;
    /**
     * Count of circles added through the add button, used only for the lite-version limit;
     * removing never takes it below 0, though the view's removeCircle is still called.
     */
    protected int bubbles = 0;
    protected RelativeLayout actionButtons;
    /**
     * Purchase popup built by checkFull; onClick dismisses it from the popup's own buttons, which
     * exist only after checkFull has run.
     */
    private PopupWindow pw;
    protected Button purchaseButton;
    protected Button closeButton;
    protected Button purchaseButton2;
    protected Button closeButton2;
    /**
     * Billing service proxy, set when the bind from onStart connects and cleared on disconnect, so
     * it stays null in full mode and before the connection arrives.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Taken from the launching intent's "fromsample" extra; when true, the lite bubble limit in
     * onClick does not apply.
     */
    protected boolean fromsample;
    protected LinearLayout linearLayout;
    private AdView mAdView;
    private AdView mAdView2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bubble_editor);
        // initUI must run before initAD and before the layout callback, because purchased() reads
        // actionButtons and both ad views, which these calls look up.
        initUI();
        initAD();

        final RelativeLayout layout = (RelativeLayout) findViewById(R.id.bubbleeditorlayout);
        ViewTreeObserver vto = layout.getViewTreeObserver();
        // Waits for the first layout pass so the root layout has real dimensions; the listener
        // removes itself at once, so its body runs a single time.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                if (!Common.isLite()) {
                    purchased();
                }
                //si es un celular
                if (layout.getWidth() < 500) {
                    // A root layout narrower than 500 pixels hides the auto-color button, e.g.
                    // width 480 hides it and width 800 keeps it.
                    autoButton.setVisibility(View.GONE);
                }

            }
        });

    }

    /**
     * Sends one banner request to each of the two ad views; only the first request also registers
     * the emulator as a test device.
     */
    private void initAD() {
        mAdView =  (AdView) findViewById(R.id.adViewEditor);
        AdRequest.Builder adRequestBuilder2 = new AdRequest.Builder();
        adRequestBuilder2.addTestDevice("B96C6C62B8D914396196FE1E7378F151");
        adRequestBuilder2.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
        AdRequest adRequest2 = adRequestBuilder2.build();
        mAdView.loadAd(adRequest2);

        mAdView2 =  (AdView) findViewById(R.id.adViewEditor2);
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        adRequestBuilder.addTestDevice("B96C6C62B8D914396196FE1E7378F151");
        AdRequest adRequest = adRequestBuilder.build();
        mAdView2.loadAd(adRequest);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Crop result: the cropped file at the returned URI replaces the image in the bubble view;
        // if loading fails, only a toast is shown and the current image stays.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();
                try
                {
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), resultUri);
                    bubbleView.setImageBitmap(bitmap);
                }
                catch (Exception e)
                {
                    Toast.makeText(this, "Can't load the cropped image", Toast.LENGTH_SHORT).show();
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
            }
        }

        // Result of the buy intent that purchase() starts with request code 1001.
        if (requestCode == 1001) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            // On success the purchase JSON is parsed first, so a JSONException is printed and
            // skips the toast, finish and switch to full mode below.
            if (resultCode == RESULT_OK) {
                try {
                    Log.d("purchases", "purchased");
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    Toast.makeText(getApplicationContext(),
                            "Thanks, enjoy!", Toast.LENGTH_LONG).show();
                    // finish() only schedules the activity's end, so purchased() still runs on
                    // this instance right after.
                    finish();
                    Common.setLite(false);
                    purchased();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Switches to full mode and collapses the banners: the second is hidden, both are set to
     * height 1 so they take almost no space, and the action buttons are pinned to the bottom of
     * their parent.
     */
    protected void purchased() {
        Common.setLite(false);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) actionButtons.getLayoutParams();
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mAdView2.setVisibility(View.GONE);
        mAdView.getLayoutParams().height = 1;
        mAdView.invalidate();
        mAdView2.getLayoutParams().height = 1;
        mAdView2.invalidate();
    }

    /**
     * Fetches owned in-app items with billing API version 3 and consumes each one by its token; a
     * nonzero response code is turned into an exception, and every exception is only logged.
     */
    protected void consumePurchases() {
        int response;
        String purchaseToken = "";
        try {
            Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
            response = ownedItems.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

                for (String thisResponse : purchaseDataList) {
                    JSONObject object = new JSONObject(thisResponse);
                    // Uses the "token" field when present and falls back to "purchaseToken", or
                    // the empty string when neither exists.
                    purchaseToken = object.optString("token", object.optString("purchaseToken"));
                    mService.consumePurchase(3, getPackageName(), purchaseToken);
                }
            } else {
                throw new Exception("Error");
            }
        } catch (Exception e) {
            Log.d("error consume", Log.getStackTraceString(e));
        }
    }

    /**
     * Binds the billing service only in lite mode; the null check on mServiceConn prevents a
     * second bind when onStart runs again after the activity returns to the foreground.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (Common.isLite()) {
            if (mServiceConn == null) {
                mServiceConn = new ServiceConnection() {
                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        mService = null;
                    }

                    @Override
                    public void onServiceConnected(ComponentName name,
                                                   IBinder service) {
                        mService = IInAppBillingService.Stub.asInterface(service);
                    }
                };
                Intent serviceIntent =
                        new Intent("com.android.vending.billing.InAppBillingService.BIND");
                // Android 5.0 and later reject implicit service intents, so the package is set to
                // make the intent explicit.
                serviceIntent.setPackage("com.android.vending");
                bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
            }
        }
    }

    protected void saveBitmap() {
        // The output has the bubble view's current size, so saving before the view is laid out
        // would fail on zero dimensions.
        Bitmap b = Bitmap.createBitmap(bubbleView.getWidth(), bubbleView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        bubbleView.draw(c);

        // Lite mode draws the same translucent underlined line three times: 100 pixels from the
        // top, at the vertical middle, and 100 pixels above the bottom; with a height of 1200 the
        // baselines are 100, 600 and 1100.
        if (Common.isLite()) {
            Paint p = new Paint();
            p.setColor(Color.WHITE);
            p.setAlpha(175);
            p.setTextSize(40.f);
            p.setAntiAlias(true);
            p.setUnderlineText(true);
            c.drawText("Created with Photo Bubbling for android", 0.f, bubbleView.getHeight() - 100, p);
            c.drawText("Created with Photo Bubbling for android", 0.f, 100, p);
            c.drawText("Created with Photo Bubbling for android", 0.f, bubbleView.getHeight()/2, p);

        }

        // Without permission, isStoragePermissionGranted starts a request and this save is
        // skipped; the user has to tap save again after granting.
        if (isStoragePermissionGranted()) {
            File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Photo bubbling");
            f.mkdirs();
            Date d = new Date();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
            // The file name comes from the current local time down to the second, with a .jpg
            // extension.
            f = new File(f, formatter.format(d) + ".jpg");

            try {
                // try-with-resources closes the stream before the media scan, so the scanner sees
                // the finished file.
                try (OutputStream os = new BufferedOutputStream(new FileOutputStream(f))) {
                    b.compress(Bitmap.CompressFormat.JPEG, 100, os);
                }

                // Tell the media scanner about the new file so that it is
                // immediately available to the user.
                MediaScannerConnection.scanFile(this, new String[]{f.toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i("ExternalStorage", "Scanned " + path + ":");
                        Log.i("ExternalStorage", "-> uri=" + uri);
                    }
                });

                // The success dialog appears only after the write completes; an IOException from
                // opening or writing the file shows the failure dialog instead.
                new AlertDialog.Builder(this).setTitle("Saved").setMessage("Image saved to gallery")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .show();
            } catch (IOException e) {
                e.printStackTrace();
                new AlertDialog.Builder(this).setTitle("Failed").setMessage("Failed to save image to gallery")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        }
    }

    /**
     * Returns true at once below API 23 or when write permission is already held; otherwise it
     * starts the runtime request with request code 1 and returns false without waiting for the
     * answer.
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v("storage", "Permission is granted");
                return true;
            } else {

                Log.v("storage", "Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.v("storage", "Permission is granted");
            return true;
        }
    }

    /**
     * Single handler for toolbar and popup buttons; views are compared by reference in separate
     * ifs, so a click runs only the branch for its own view.
     */
    @Override
    public void onClick(View v) {
        if (v == addCircle) {

            // Lite mode allows six circles: with bubbles at 6, the next tap opens the purchase
            // popup instead and the count stays 6. Images opened from a sample skip this limit.
            if (bubbles > 5 && Common.isLite() && !fromsample) {
                boolean isFullVersion = checkFull();
            } else {
                bubbleView.addCircle();
                bubbles++;
            }
            Log.d("bubbles", Integer.toString(bubbles));
        }
        if (v == removeCircle) {
            if (bubbles > 0)
                bubbles--;
            bubbleView.removeCircle();
            Log.d("bubbles", Integer.toString(bubbles));
        }
        if (v == editButton) {
            editButton.setImageResource(R.drawable.edit_on);
            previewButton.setImageResource(R.drawable.preview);
            // The edit button sets mode 0 and the preview button mode 1; each swaps both icons so
            // only the active one shows its "on" drawable, and the view is redrawn to apply the
            // mode.
            bubbleView.mode = 0;
            bubbleView.invalidate();
        }
        if (v == previewButton) {
            previewButton.setImageResource(R.drawable.preview_on);
            editButton.setImageResource(R.drawable.edit);
            bubbleView.mode = 1;
            bubbleView.invalidate();
        }

        if (v == purchaseButton || v == purchaseButton2) {
            purchase();
            // Dismisses the popup last built by checkFull right after starting the purchase.
            pw.dismiss();
        }

        if (v == closeButton || v == closeButton2) {
            pw.dismiss();
        }

        if (v == colorButton) {
            showColorDialog();
        }

        if (v == autoButton) {
            // Auto color takes the blended color of the bundled tone image as the background;
            // initPaints runs before the redraw, as in the color dialog's OK handler.
            Bitmap tone = BitmapFactory.decodeResource(getResources(), R.drawable.tone);

            bubbleView.backgroundColor = getDominantColor(tone);
            bubbleView.initPaints();
            bubbleView.invalidate();
        }

        if (v == saveButton) {
            // The image is always saved first; in lite mode the purchase popup then opens on top.
            saveBitmap();
            checkFull();
        }

        if (v == helpButton) {
            showHelp();
        }

        if (v == cropButton) {

            Log.d("log", "abro crop");

            // Crops the same internal file "myImage" that initUI loads at startup; the result
            // comes back in onActivityResult.
            Uri uri = Uri.fromFile(new File(getFilesDir(), "myImage"));
            CropImage.activity(uri).setGuidelines(CropImageView.Guidelines.ON).start(this);

        }

    }

    /**
     * Opens the intro screen with request code 1, which onActivityResult does not handle.
     */
    protected void showHelp() {
        Intent i = new Intent(this, IntroActivity.class);
        startActivityForResult(i, 1);
    }

    /**
     * Asks the billing service (API version 3) for a buy intent for one fixed in-app product.
     * Response code 7 is handled like a finished purchase and switches to full mode at once;
     * otherwise the returned purchase flow starts with request code 1001. Any exception, including
     * a null mService before the bind connects, is caught and ignored.
     */
    public void purchase() {
        try {
            Log.d("purchases", "comienzo compra");
            String SKU = "bradalin.bubbler";
            Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(),
                    SKU, "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            System.out.println("Comienzo compra");
            if (buyIntentBundle.getInt("RESPONSE_CODE") == 7) {
                Toast.makeText(getApplicationContext(),
                        "Thanks, enjoy!", Toast.LENGTH_LONG).show();
                purchased();
            } else {
                startIntentSenderForResult(pendingIntent.getIntentSender(),
                        1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                        Integer.valueOf(0));

            }
        } catch (Exception e) {

        }
    }

    /**
     * Unbinds only while a service proxy is held; mService is null when the bind never connected
     * or full mode skipped the bind.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.gc();
        if (mService != null) {
            unbindService(mServiceConn);
        }
    }

    /** Shows the purchase popup in the lite version; returns true for the full version. */
    protected boolean checkFull() {
        // Lite mode builds a fresh popup on each call, sized to the window width and to
        // getDisplayContentHeight. It registers this activity as the listener for the popup's four
        // buttons, so onClick handles purchase and close.
        boolean isFullVersion = true;
        if (Common.isLite()) {

            LayoutInflater layoutInflater
                    = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View popupView = layoutInflater.inflate(R.layout.purchase_popup, null, false);
            pw = new PopupWindow(popupView,
                    getWindow().getDecorView().getWidth(),
                    getDisplayContentHeight(),
                    true);

            purchaseButton = (Button) popupView.findViewById(R.id.purchaseButton);
            purchaseButton.setOnClickListener(this);
            closeButton = (Button) popupView.findViewById(R.id.closeButton);
            closeButton.setOnClickListener(this);
            purchaseButton2 = (Button) popupView.findViewById(R.id.purchaseButton2);
            purchaseButton2.setOnClickListener(this);
            closeButton2 = (Button) popupView.findViewById(R.id.closeButton2);
            closeButton2.setOnClickListener(this);
            pw.showAtLocation((View) findViewById(R.id.bubbleeditorlayout), Gravity.CENTER, 0, 0);
            isFullVersion = false;
        }
        return isFullVersion;
    }

    /**
     * Screen height minus the content view's top and the action bar height; e.g. a screen of 1920
     * with content top 0 and a 168 bar gives 1752.
     */
    public int getDisplayContentHeight() {

        final WindowManager windowManager = getWindowManager();
        final Point size = new Point();
        int screenHeight = 0, actionBarHeight = 0;

        if (getActionBar() != null) {

            actionBarHeight = getActionBar().getHeight(); // May return 0
        }

        final int contentTop = findViewById(android.R.id.content).getTop();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            windowManager.getDefaultDisplay().getSize(size);
            screenHeight = size.y;
        } else {
            Display d = windowManager.getDefaultDisplay();
            screenHeight = d.getHeight();
        }

        return (screenHeight - contentTop - actionBarHeight);
    }

    /**
     * Scaling to a single pixel with filtering blends the whole image into one color; the
     * one-pixel bitmap is recycled after its pixel is read.
     */
    public static int getDominantColor(Bitmap bitmap) {
        Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, 1, 1, true);
        final int color = newBitmap.getPixel(0, 0);
        newBitmap.recycle();
        return color;
    }

    /**
     * Opens a color picker seeded with the current background; OK applies the chosen color the
     * same way the auto button does, and cancel changes nothing.
     */
    protected void showColorDialog() {
        AmbilWarnaDialog dialog = new AmbilWarnaDialog(this, bubbleView.backgroundColor, new AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onOk(AmbilWarnaDialog dialog, int color) {
                bubbleView.backgroundColor = color;
                bubbleView.initPaints();
                bubbleView.invalidate();
            }

            @Override
            public void onCancel(AmbilWarnaDialog dialog) {
            }
        });
        dialog.show();
    }

    /**
     * Looks up the bubble view and toolbar buttons, binds each button to onClick, reads the
     * launching intent's extras, and shows the starting image.
     */
    protected void initUI() {
        bubbleView = (BubbleView) findViewById(R.id.bubbleView);

        addCircle = (ImageButton) findViewById(R.id.addCircle);
        addCircle.setOnClickListener(this);

        removeCircle = (ImageButton) findViewById(R.id.removeCircle);
        removeCircle.setOnClickListener(this);

        editButton = (ImageButton) findViewById(R.id.editButton);
        editButton.setOnClickListener(this);

        helpButton = (ImageButton) findViewById(R.id.helpButton);
        helpButton.setOnClickListener(this);

        previewButton = (ImageButton) findViewById(R.id.previewButton);
        previewButton.setOnClickListener(this);

        colorButton = (ImageButton) findViewById(R.id.colorButton);
        colorButton.setOnClickListener(this);

        autoButton = (ImageButton) findViewById(R.id.autoButton);
        autoButton.setOnClickListener(this);

        cropButton = (ImageButton) findViewById(R.id.cropButton);
        cropButton.setOnClickListener(this);

        saveButton = (ImageButton) findViewById(R.id.saveButton);
        saveButton.setOnClickListener(this);

        linearLayout = (LinearLayout) findViewById(R.id.linearLayout);

        actionButtons = (RelativeLayout) findViewById(R.id.actionbuttons);

        String filename = getIntent().getStringExtra("filename");
        fromsample = getIntent().getBooleanExtra("fromsample", false);

        Bitmap theImage;
        // Loads the app-private file "myImage"; if it cannot be opened or read, the bundled sample
        // image is shown instead.
        try (InputStream in = openFileInput("myImage")) {
            theImage = BitmapFactory.decodeStream(in);
            bubbleView.setImageBitmap(theImage);
        } catch (Exception e) {

            theImage = BitmapFactory.decodeResource(this.getResources(),
                    R.drawable.sample1);
            bubbleView.setImageBitmap(theImage);

        }

    }

}
