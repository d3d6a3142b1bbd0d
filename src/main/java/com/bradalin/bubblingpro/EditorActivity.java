/*
 * Lets the user pick an area of an image, colour-grade only that area and save the whole picture
 * with the graded area drawn back in place. Filter state is held in fields: currentFilter serves
 * the preset thumbnails (mode 0) and the three basic bars (mode 1), and fullFilter serves the
 * curve, tone and colour panels (mode 2). Every control rebuilds the relevant filter and then asks
 * the crop view to redraw. The crop view calls back getTransformedBitmap to apply the filter and
 * finalImage when a render ends. In lite mode an in-app billing service is bound in onStart, and
 * purchased() removes the limits.
 */
package com.bradalin.bubblingpro;

import android.Manifest;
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
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.vending.billing.IInAppBillingService;
import com.github.tordeto.pic_picker.listener.ActivityStarter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.zomato.photofilters.geometry.Point;
import com.zomato.photofilters.imageprocessors.Filter;
import com.zomato.photofilters.imageprocessors.subfilters.BrightnessSubfilter;
import com.zomato.photofilters.imageprocessors.subfilters.ColorOverlaySubfilter;
import com.zomato.photofilters.imageprocessors.subfilters.ContrastSubfilter;
import com.zomato.photofilters.imageprocessors.subfilters.SaturationSubfilter;
import com.zomato.photofilters.imageprocessors.subfilters.ToneCurveSubfilter;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves as the listener for every seek bar and button, and handles the crop view's
 * render callbacks, thumbnail taps and curve edits. This is why onClick and onProgressChanged tell
 * controls apart by comparing view references.
 */
public class EditorActivity extends Activity implements SeekBar.OnSeekBarChangeListener, View.OnClickListener, ActivityStarter, CropImageView.ApplyFilterListener, ThumbnailCallback, CubicBezierView.CurveViewListener {


    boolean isLocked = false;
    private SeekBar filter1;
    private IInAppBillingService mService;
    private SeekBar filter2;
    private SeekBar filter3;
    /**
     * Seven preset filters built by initFilters; filters[i] backs thumbnail i+1, and thumbnail 0
     * is the unfiltered original.
     */
    Filter[] filters;
    private RecyclerView thumbListView;
    private AdView mAdView;
    private AdView mAdView2;
    private Button saveButton;
    private Button autoButton;
    private ImageButton resetButton;
    private ImageButton toneButton;
    private ImageButton curveButton;
    private ImageButton colorButton;
    private LinearLayout manualFilters;
    private RelativeLayout fullFilters;
    private RelativeLayout toneLayout;
    private RelativeLayout curveLayout;
    private RelativeLayout colorLayout;
    private Button fullButton;
    private Button basicButton;
    private CubicBezierView curveView;
    private ImageButton histogramButton;
    private MyHistogram histView;
    public final int RED = 0;
    public final int GREEN = 1;
    public final int BLUE = 2;


    CropImageView mainImage;

    private SeekBar brightnessBar;
    private SeekBar contrastBar;
    private SeekBar saturationBar;

    private SeekBar redBar;
    private SeekBar greenBar;
    private SeekBar blueBar;

    private Button resetTone;
    private Button resetColor;
    private ToggleButton preview;

    /**
     * Filter used in modes 0 and 1; null means the crop area is shown unprocessed.
     */
    private Filter currentFilter = null;
    /**
     * Filter used in mode 2, replaced by a fresh instance each time createFullFilter runs; null
     * until the first full-mode control changes.
     */
    private Filter fullFilter = null;
    private Filter curveFilter = null;

    /**
     * Neutral settings are brightness 0, contrast 1 and saturation 1; createFullFilter leaves out
     * any subfilter whose value is neutral.
     */
    private int brightnessValue = 0;
    private float contrastValue = 1;
    private float saturationValue = 1;

    /**
     * Colour overlay amounts taken from the bars as progress/100; all three at 0 means no overlay
     * subfilter is added.
     */
    private float redValue = 0;
    private float greenValue = 0;
    private float blueValue = 0;

    /**
     * Three tone-curve knots copied from the curve editor with y flipped; null means the full
     * filter has no tone curve.
     */
    public Point fullRGBKnots[];

    /**
     * showHistogram is the on/off state of the histogram button, while calculateHistogram is a
     * one-shot request that getTransformedBitmap clears once it schedules a histogram load.
     */
    private boolean showHistogram = false;
    private int SIZE = 256;
    private int NUMBER_OF_COLOURS = 3;
    private volatile boolean loaded = false;

    private int[][] colourBins;
    private boolean isColored = true;
    private float offset = 1f;

    private boolean calculateHistogram = false;
    private Activity activity;
    RadioButton radio = null;

    private Button purchaseButton;
    private Button closeButton;
    private PopupWindow pw;
    private ServiceConnection mServiceConn;

    /**
     * mode is 0 for auto presets, 1 for basic bars and 2 for full; submode is 1 for the curve
     * panel, 2 for tone and 3 for colour, and 0 until full mode is first opened.
     */
    private int mode = 0;
    private int submode = 0;

    static {
        // Loads the native library the photo filter classes process with, before any Filter is
        // created or run.
        System.loadLibrary("NativeImageProcessor");
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Common preferences are initialized first so that the Common.isLite() checks below and in
        // onStart read stored state.
        Common.initPreferences(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor);
        activity = this;
        initFilters();
        initAD();
        initUIWidgets();
        // Must come after initUIWidgets, because the tooltips anchor to views that method looks
        // up.
        checkFirstRun();

        // purchased() sizes the thumbnail list from the decor view height, which is 0 before
        // layout. So it waits for the first global layout, and the listener removes itself so it
        // runs only once.
        if (!Common.isLite()) {
            final RelativeLayout layout = (RelativeLayout) findViewById(R.id.editorlayout);
            final ViewTreeObserver vto = layout.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    purchased();
                }
            });
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1001 is the request code purchase() passes when it launches the buy flow. The editor
        // unlocks only on RESULT_OK with purchase data that parses as JSON; a parse error is only
        // logged.
        if (requestCode == 1001) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            if (resultCode == RESULT_OK) {
                try {
                    Log.d("purchases", "purchased");
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");

                    Toast.makeText(getApplicationContext(), "Thanks, enjoy!", Toast.LENGTH_LONG).show();

                    purchased();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Asks the bound billing service for a buy intent for a fixed sku and launches it with request
     * code 1001, so the result arrives in onActivityResult. Every exception is caught and ignored.
     * If mService has not connected yet, the tap therefore does nothing.
     */
    public void purchase() {

        try {

            Log.d("purchases", "comienzo compra");
            String sku = "bradalin.clothr";
            Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), sku, "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            System.out.println("Comienzo compra");
            startIntentSenderForResult(pendingIntent.getIntentSender(),
                    1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                    Integer.valueOf(0));

        } catch (Exception e) {
        }
    }

    /**
     * Shows the full-mode tooltip chain only the first time full mode opens; the flag lives in the
     * "PREFERENCE" shared preferences, and apply() writes it in the background.
     */
    public void checkFirstFull() {
        boolean isFirstRun = getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("isFirstFull", true);
        if (isFirstRun) {
            initFullTooltips();
            getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("isFirstFull", false).apply();
        }
    }

    /**
     * Same one-time pattern as checkFirstFull, with its own "isFirstRun" flag, for the main editor
     * tooltips.
     */
    public void checkFirstRun() {
        boolean isFirstRun = getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("isFirstRun", true);
        if (isFirstRun) {
            initTooltips();
            getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("isFirstRun", false).apply();
        }
    }

    /**
     * Three tooltips are chained, each one built and shown from the previous one's dismiss
     * listener, so only one is on screen at a time and they always appear in this order.
     */
    protected void initFullTooltips() {
        final Activity activity = this;
        SimpleTooltip tooltip = new SimpleTooltip.Builder(this)
                .anchorView(curveView)
                .text("Adjust curve level to match the best fit values")
                .gravity(Gravity.TOP)
                .animated(false)
                .transparentOverlay(false)
                .onDismissListener(new SimpleTooltip.OnDismissListener() {
                    @Override
                    public void onDismiss(SimpleTooltip tooltip) {
                        SimpleTooltip tooltip2 = new SimpleTooltip.Builder(activity)
                                .anchorView(radio)
                                .text("Select the input, middle or output levels to change")
                                .gravity(Gravity.TOP)
                                .animated(false)
                                .transparentOverlay(false)
                                .onDismissListener(new SimpleTooltip.OnDismissListener() {
                                    @Override
                                    public void onDismiss(SimpleTooltip tooltip) {
                                        SimpleTooltip tooltip3 = new SimpleTooltip.Builder(activity)
                                                .anchorView(histogramButton)
                                                .text("Activate histogram view to see the rgb levels (fast devices)")
                                                .gravity(Gravity.TOP)
                                                .animated(false)
                                                .transparentOverlay(false)
                                                .build();
                                        tooltip3.show();

                                    }
                                })
                                .build();
                        tooltip2.show();
                    }

                })
                .build();
        tooltip.show();
    }

    /**
     * Four tooltips chained through their dismiss listeners: the crop area, then the auto button,
     * the preview toggle and finally the full-mode button.
     */
    protected void initTooltips() {
        final Activity activity = this;
        SimpleTooltip tooltip = new SimpleTooltip.Builder(this)
                .anchorView(mainImage)
                .text("Move and resize the filter area to fit the target zone, small area means best performance")
                .gravity(Gravity.CENTER)
                .animated(false)
                .transparentOverlay(false)
                .onDismissListener(new SimpleTooltip.OnDismissListener() {
                    @Override
                    public void onDismiss(SimpleTooltip tooltip) {
                        SimpleTooltip tooltip2 = new SimpleTooltip.Builder(activity)
                                .anchorView(autoButton)
                                .text("Use one of our built-in filters or switch to manual for fine tunning")
                                .gravity(Gravity.TOP)
                                .animated(false)
                                .transparentOverlay(false)
                                .onDismissListener(new SimpleTooltip.OnDismissListener() {
                                    @Override
                                    public void onDismiss(SimpleTooltip tooltip) {
                                        SimpleTooltip tooltip3 = new SimpleTooltip.Builder(activity)
                                                .anchorView(preview)
                                                .text("Real time processing(Only fast devices)")
                                                .gravity(Gravity.TOP)
                                                .animated(false)
                                                .transparentOverlay(false)
                                                .onDismissListener(new SimpleTooltip.OnDismissListener() {
                                                    @Override
                                                    public void onDismiss(SimpleTooltip tooltip4) {
                                                        SimpleTooltip tooltip5 = new SimpleTooltip.Builder(activity)
                                                                .anchorView(fullButton)
                                                                .text("Unleash the most advanced photo editor in android")
                                                                .gravity(Gravity.TOP)
                                                                .animated(false)
                                                                .transparentOverlay(false)
                                                                .build();
                                                        tooltip5.show();
                                                    }
                                                })
                                                .build();
                                        tooltip3.show();
                                    }
                                })
                                .build();
                        tooltip2.show();
                    }

                })
                .build();
        tooltip.show();
    }


    /**
     * Each preset is built from three knot values by createFilter, for example createFilter(0,
     * 210, 0), which gives knots (0,0), (210,210) and (0,0).
     */
    protected void initFilters() {
        currentFilter = null;
        filters = new Filter[7];
        filters[0] = createFilter(0, 210, 0);
        filters[1] = createFilter(0, 179, 20);
        filters[2] = createFilter(221, 10, 255);
        filters[3] = createFilter(180, 255, 0);
        filters[4] = createFilter(255, 50, 0);
        filters[5] = createFilter(255, 40, 0);
        filters[6] = createFilter(255, 79, 131);
    }

    /**
     * Builds a filter whose RGB tone curve passes through (a,a), (b,b) and (c,c), and also stores
     * a, b and c in r, g and b. Basic mode reads those back into its bars, and
     * getTransformedBitmap skips a filter whose three values are all 0.
     */
    protected Filter createFilter(int a, int b, int c) {
        Log.d("filtervalues", "Creo filtro " + a + " " + b + " " + c);
        Point rgbKnots[] = new Point[3];
        rgbKnots[0] = new Point(a, a);
        rgbKnots[1] = new Point(b, b);
        rgbKnots[2] = new Point(c, c);
        Filter aux = new Filter();
        aux.r = a;
        aux.g = b;
        aux.b = c;
        aux.addSubFilter(new ToneCurveSubfilter(rgbKnots, null, null, null));
        return aux;
    }

    /**
     * Recycles the displayed bitmap and unbinds the billing connection only while mService is set,
     * which is when the service connection is up.
     */
    protected void onDestroy() {
        mainImage.getmBitmap().recycle();
        super.onDestroy();
        System.gc();
        if (mService != null) {
            unbindService(mServiceConn);
        }
    }


    protected void initUIWidgets() {
        filter1 = (SeekBar) findViewById(R.id.filter1);
        filter2 = (SeekBar) findViewById(R.id.filter2);
        filter3 = (SeekBar) findViewById(R.id.filter3);

        brightnessBar = (SeekBar) findViewById(R.id.sbBrightness);
        contrastBar = (SeekBar) findViewById(R.id.sbContrast);
        saturationBar = (SeekBar) findViewById(R.id.sbSaturation);

        brightnessBar.setOnSeekBarChangeListener(this);
        contrastBar.setOnSeekBarChangeListener(this);
        saturationBar.setOnSeekBarChangeListener(this);

        redBar = (SeekBar) findViewById(R.id.sbRed);
        greenBar = (SeekBar) findViewById(R.id.sbGreen);
        blueBar = (SeekBar) findViewById(R.id.sbBlue);

        redBar.setOnSeekBarChangeListener(this);
        greenBar.setOnSeekBarChangeListener(this);
        blueBar.setOnSeekBarChangeListener(this);

        toneButton = (ImageButton) findViewById(R.id.toneButton);
        toneButton.setOnClickListener(this);

        curveButton = (ImageButton) findViewById(R.id.curveButton);
        curveButton.setOnClickListener(this);

        colorButton = (ImageButton) findViewById(R.id.colorButton);
        colorButton.setOnClickListener(this);

        saveButton = (Button) findViewById(R.id.save);
        saveButton.setOnClickListener(this);

        toneLayout = (RelativeLayout) findViewById(R.id.toneLayout);
        colorLayout = (RelativeLayout) findViewById(R.id.colorLayout);
        curveLayout = (RelativeLayout) findViewById(R.id.curveLayout);

        // The preview toggle is limited to a third of the display width; on a 1080-pixel-wide
        // screen that is 360 pixels.
        Display display = getWindowManager().getDefaultDisplay();
        android.graphics.Point size = new android.graphics.Point();
        display.getSize(size);
        int maxWidth = size.x / 3;

        preview = (ToggleButton) findViewById(R.id.previewButton);
        preview.setOnClickListener(this);
        preview.setWidth(maxWidth);

        histView = (MyHistogram) findViewById(R.id.histView);

        autoButton = (Button) findViewById(R.id.autoButton);
        autoButton.setOnClickListener(this);
        basicButton = (Button) findViewById(R.id.basicButton);
        basicButton.setOnClickListener(this);
        fullButton = (Button) findViewById(R.id.fullButton);
        fullButton.setOnClickListener(this);
        histogramButton = (ImageButton) findViewById(R.id.histogramButton);
        histogramButton.setOnClickListener(this);

        resetButton = (ImageButton) findViewById(R.id.resetButton);
        resetButton.setOnClickListener(this);

        resetTone = (Button) findViewById(R.id.resetTone);
        resetTone.setOnClickListener(this);

        resetColor = (Button) findViewById(R.id.resetColor);
        resetColor.setOnClickListener(this);

        // Both manual panels start hidden, so the editor opens in auto mode (mode 0) with the
        // thumbnail list showing.
        manualFilters = (LinearLayout) findViewById(R.id.manualFilters);
        manualFilters.setVisibility(View.INVISIBLE);

        fullFilters = (RelativeLayout) findViewById(R.id.fullFilters);
        fullFilters.setVisibility(View.INVISIBLE);
        mainImage = (CropImageView) findViewById(R.id.cropImageView);
        mainImage.setBackgroundColor(Color.WHITE);

        // Redraws the crop view after every layout change so the filtered area is rendered at the
        // new size.
        mainImage.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                mainImage.refresh();
            }
        });

        curveView = (CubicBezierView) findViewById(R.id.curveView);
        curveView.listener = this;
        radio = (RadioButton) findViewById(R.id.radioButton2);
        RadioGroup radGrp = (RadioGroup) findViewById(R.id.curveRadios);

        // Maps radio ids to curveMode: radioButton sets 0, radioButton2 sets 2 and radioButton3
        // sets 1, so the id order and the mode numbers do not match for the last two.
        radGrp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup arg0, int id) {
                switch (id) {
                    case R.id.radioButton:
                        curveView.curveMode = 0;
                        break;
                    case R.id.radioButton2:
                        curveView.curveMode = 2;
                        break;
                    case R.id.radioButton3:
                        curveView.curveMode = 1;
                        break;
                }
            }
        });


        // We need to notify CropImageView when we apply the filter
        mainImage.applyFilterLister = this;
        System.loadLibrary("NativeImageProcessor");


        String filename = getIntent().getStringExtra("filename");

        Bitmap theImage;
        // Reads the image stored in the internal file "myImage". Any exception, such as a missing
        // file, falls back to the bundled sample drawable.
        try (InputStream in = openFileInput("myImage")) {
            theImage = BitmapFactory.decodeStream(in);
            mainImage.setImageBitmap(theImage);
        } catch (Exception e) {
            theImage = BitmapFactory.decodeResource(getResources(), R.drawable.sample1);
            mainImage.setImageBitmap(theImage);
        }

        // The thumbnail list is built from the same full-size bitmap, which bindDataToAdapter
        // downscales.
        thumbListView = (RecyclerView) findViewById(R.id.thumbnails);
        initHorizontalList(theImage);

    }

    /**
     * Loads both banner ads, each with its own request; the first request also registers the
     * emulator as a test device.
     */
    protected void initAD() {

        mAdView = (AdView) findViewById(R.id.adViewEditor);
        AdRequest.Builder adRequestBuilder2 = new AdRequest.Builder();
        adRequestBuilder2.addTestDevice("B96C6C62B8D914396196FE1E7378F151");
        adRequestBuilder2.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);

        AdRequest adRequest2 = adRequestBuilder2.build();
        mAdView.loadAd(adRequest2);

        mAdView2 = (AdView) findViewById(R.id.adViewEditor2);
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        adRequestBuilder.addTestDevice("B96C6C62B8D914396196FE1E7378F151");


        AdRequest adRequest = adRequestBuilder.build();
        mAdView2.loadAd(adRequest);
    }

    /**
     * Horizontal list starting at the first item; setHasFixedSize is allowed because adapter
     * changes do not resize the RecyclerView.
     */
    private void initHorizontalList(Bitmap thumbImage) {
        //horizontal RecyclerView
        LinearLayoutManager layoutManager
                = new LinearLayoutManager(this);

        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        layoutManager.scrollToPosition(0);

        thumbListView.setLayoutManager(layoutManager);
        thumbListView.setHasFixedSize(true);

        bindDataToAdapter(thumbImage);
    }

    /**
     * The work is posted to a Handler on the main thread, so it runs after onCreate returns rather
     * than inside it.
     */
    private void bindDataToAdapter(final Bitmap theImage) {
        final Context context = this.getApplication();
        Handler handler = new Handler();
        Runnable r = new Runnable() {
            public void run() {

                // One 640x640 copy is shared by all eight items. The aspect ratio is not kept, and
                // filter=false uses nearest-neighbour sampling.
                Bitmap thumbImage = Bitmap.createScaledBitmap(theImage, 640, 640, false);
                ThumbnailItem t1 = new ThumbnailItem();
                ThumbnailItem t2 = new ThumbnailItem();
                ThumbnailItem t3 = new ThumbnailItem();
                ThumbnailItem t4 = new ThumbnailItem();
                ThumbnailItem t5 = new ThumbnailItem();
                ThumbnailItem t6 = new ThumbnailItem();
                ThumbnailItem t7 = new ThumbnailItem();
                ThumbnailItem t8 = new ThumbnailItem();


                t1.image = thumbImage;

                t2.image = thumbImage;
                t3.image = thumbImage;
                t4.image = thumbImage;
                t5.image = thumbImage;
                t6.image = thumbImage;
                t7.image = thumbImage;
                t8.image = thumbImage;

                // ThumbnailsManager holds its list statically, so it is cleared first to stop a
                // repeat call from adding a second set.
                ThumbnailsManager.clearThumbs();
                ThumbnailsManager.addThumb(t1); // Original Image

                // Add the built-in filters
                t2.filter = filters[0];
                ThumbnailsManager.addThumb(t2);

                t3.filter = filters[1];
                ThumbnailsManager.addThumb(t3);

                t4.filter = filters[2];
                ThumbnailsManager.addThumb(t4);

                t5.filter = filters[3];
                ThumbnailsManager.addThumb(t5);

                t6.filter = filters[4];
                ThumbnailsManager.addThumb(t6);

                t7.filter = filters[5];
                ThumbnailsManager.addThumb(t7);

                t8.filter = filters[6];
                ThumbnailsManager.addThumb(t8);

                // The processed list backs the adapter, which reports taps to onThumbnailClick
                // through this activity.
                List<ThumbnailItem> thumbs = ThumbnailsManager.processThumbs(context);
                ThumbnailsAdapter adapter = new ThumbnailsAdapter(thumbs, (ThumbnailCallback) activity);

                thumbListView.setAdapter(adapter);
                adapter.notifyDataSetChanged();

            }
        };
        handler.post(r);
    }

    /**
     * Selecting a preset replaces currentFilter, including any basic-bar filter, and redraws. It
     * has no visible effect while mode is 2, because full mode renders with fullFilter.
     */
    @Override
    public void onThumbnailClick(Filter filter) {
        currentFilter = filter;
        Log.d("filtervalues", "rgb" + filter.r + filter.g + filter.b);

        mainImage.refresh();
    }

    /**
     * Called by the crop view with the bitmap of the crop area. While the area is being dragged
     * (inProgress) and Preview is off, it returns null. Otherwise it returns the area run through
     * the filter for the current mode.
     */
    @Override
    public Bitmap getTransformedBitmap(Bitmap src, boolean inProgress) {


        if (loaded) {
            loaded = false;
        }


        if (inProgress && !mainImage.Preview) {
            src = null;
        } else {
            Log.d("histogram", "me refrescan");

            // Full mode: the histogram is loaded only when it is both requested and shown. The
            // request flag is cleared first, so one finalImage request gives one histogram.
            if (mode == 2) {
                if (calculateHistogram) {
                    Log.d("histogram", "recalculo histogram");
                    if (showHistogram) {
                        calculateHistogram = false;

                        // The histogram reads a mutable copy of the unfiltered area, and the load
                        // is posted so it runs after this render returns.
                        final Bitmap dest = src.copy(src.getConfig(), true);
                        final EditorActivity activity = this;
                        Handler myHandler = new Handler();
                        myHandler.postDelayed(new Runnable() {
                                                  @Override
                                                  public void run() {
                                                      histView.loadHistogram(dest, activity);
                                                  }
                                              }
                                , 0);
                    }
                }


                // With fullFilter still null, the area is returned unchanged.
                if (fullFilter != null)
                    src = fullFilter.processFilter(src);
            } else {
                // Modes 0 and 1: a filter whose r, g and b are all 0 is skipped. For example,
                // createFilter(0, 0, 0) would leave the area untouched.
                if (currentFilter != null && (currentFilter.r != 0 || currentFilter.g != 0 ||
                        currentFilter.b != 0)) {
                    Log.d("filtervalues", "proceso filtro" + currentFilter.r + " " + currentFilter.g + " " + currentFilter.b);
                    src = currentFilter.processFilter(src);
                }
            }

            return src;
        }
        return src;
    }

    /**
     * The view reports a finished render. In full mode on the curve panel, this arms
     * calculateHistogram for the next getTransformedBitmap. The check uses the mode argument,
     * which hides the field of the same name.
     */
    @Override
    public void finalImage(int mode, Bitmap src) {
        if ((mode == 2) && (submode == 1)) {
            calculateHistogram = true;
            Log.d("histogram", "pongo calcular histogram a 2");
        }
    }

    public void saveAction(View v) {
    }

    /**
     * Below API 23 the permission is granted at install. From API 23 on, when it is missing, this
     * requests it and returns false, so the caller stops and the save has to be started again
     * after the user answers.
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v("storage", "Permission is granted");
                return true;
            } else {

                Log.v("storage", "Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.v("storage", "Permission is granted");
            return true;
        }
    }


    /**
     * Clears the lite flag, sets the thumbnail list to a quarter of the decor height and pins it
     * to the bottom; a 1920-pixel decor gives 480 pixels. Both ad views are collapsed to 1 pixel
     * high.
     */
    protected void purchased() {
        Common.setLite(false);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) thumbListView.getLayoutParams();
        params.height = this.getWindow().getDecorView().getHeight() / 4; //value is in pixels
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        mAdView2.setVisibility(View.GONE);

        mAdView.getLayoutParams().height = 1;
        mAdView.invalidate();

        mAdView2.getLayoutParams().height = 1;
        mAdView2.invalidate();
        thumbListView.invalidate();
    }

    /**
     * Branches are separate if statements rather than else-if. purchaseButton matches two of them:
     * purchase() runs first and the popup is dismissed near the end.
     */
    @Override
    public void onClick(View v) {
        if (v == curveButton) {
            submode = 1;
            toneLayout.setVisibility(View.INVISIBLE);
            colorLayout.setVisibility(View.INVISIBLE);
            curveLayout.setVisibility(View.VISIBLE);
        }

        if (v == toneButton) {
            submode = 2;
            toneLayout.setVisibility(View.VISIBLE);
            colorLayout.setVisibility(View.INVISIBLE);
            curveLayout.setVisibility(View.INVISIBLE);
        }

        if (v == colorButton) {
            submode = 3;
            toneLayout.setVisibility(View.INVISIBLE);
            colorLayout.setVisibility(View.VISIBLE);
            curveLayout.setVisibility(View.INVISIBLE);
        }

        //alerta al salvar
        if (v == saveButton) {
            //genero el bitmap de salida que quiero guardar
            Bitmap bmp = mainImage.getmBitmap();
            Bitmap cropped = mainImage.getCroppedImage();

            Rect points = mainImage.getCropRect();

            Bitmap bmp2 = bmp.copy(bmp.getConfig(), true);

            Canvas canvas = new Canvas(bmp2);
            Paint p = new Paint();

            if (mode == 2) {
                if (fullFilter != null)
                    cropped = fullFilter.processFilter(cropped);
            } else {
                if (currentFilter != null)
                    cropped = currentFilter.processFilter(cropped);
            }


            canvas.drawBitmap(cropped, points.left, points.top, p);

            // The image is rendered before the permission check; when the check returns false,
            // nothing is written.
            if (!isStoragePermissionGranted()) return;
            File imageRoot = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Bubbler");
            imageRoot.mkdirs();

            Date date = new Date();
            // The file name is the current time to the second, so a second save within the same
            // second reuses the name and the FileOutputStream overwrites the first file.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
            File image = new File(imageRoot, dateFormat.format(date) + ".jpg");

            try {
                // JPEG at quality 100. The try-with-resources closes the stream before the media
                // scan starts.
                try (OutputStream os = new BufferedOutputStream(new FileOutputStream(image))) {
                    bmp2.compress(Bitmap.CompressFormat.JPEG, 100, os);
                }

                // Scans the new file so the gallery picks it up; the completion callback only logs
                // the path and uri.
                MediaScannerConnection.scanFile(this, new String[]{image.toString()}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                                Log.i("ExternalStorage", "Scanned " + path + ":");
                                Log.i("ExternalStorage", "-> uri=" + uri);
                            }
                        });
                new AlertDialog.Builder(this)
                        .setTitle("Saved")
                        .setMessage("Image saved to gallery")

                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .show();
            } catch (IOException e) {
                e.printStackTrace();
                new AlertDialog.Builder(this)
                        .setTitle("Failed")
                        .setMessage("Failed to save image to gallery")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }

        }

        if (v == purchaseButton) {
            purchase();
        }

        // Clears only the curve: the knots are dropped, the editor is reset and fullFilter is
        // rebuilt with the tone and colour values kept.
        if (v == resetButton) {
            fullRGBKnots = null;
            curveView.reset();
            curveView.invalidate();
            createFullFilter();
            mainImage.refresh();
        }

        // setProgress(0) fires onProgressChanged only for bars whose value changes; the explicit
        // rebuild and refresh cover bars that are already at 0.
        if (v == resetColor) {
            redBar.setProgress(0);
            greenBar.setProgress(0);
            blueBar.setProgress(0);
            createFullFilter();
            mainImage.refresh();
        }

        // 256, 100 and 100 are the neutral positions, mapping to brightness 0, contrast 1 and
        // saturation 1. The bars' own listeners rebuild the filter and refresh only when Preview
        // is on.
        if (v == resetTone) {
            brightnessBar.setProgress(256);
            contrastBar.setProgress(100);
            saturationBar.setProgress(100);
        }

        // Turning the histogram on also requests a calculation and redraws, so the histogram is
        // filled on the next render. Turning it off only stops future loads.
        if (v == histogramButton) {
            if (!showHistogram) {
                showHistogram = true;
                calculateHistogram = true;
                histogramButton.setImageResource(R.drawable.hist_on);
                mainImage.refresh();
            } else {
                histogramButton.setImageResource(R.drawable.hist_off);
                showHistogram = false;
            }
        }

        // With Preview on, renders during a drag are filtered and seek bar moves redraw
        // immediately, instead of waiting for the finger to lift.
        if (v == preview) {
            if (preview.isChecked()) {
                mainImage.Preview = true;
            } else {
                mainImage.Preview = false;
            }
        }

        // Auto mode keeps currentFilter, so a filter chosen in basic mode still applies until a
        // thumbnail is tapped.
        if (v == autoButton) {

            thumbListView.setVisibility(View.VISIBLE);
            manualFilters.setVisibility(View.INVISIBLE);
            fullFilters.setVisibility(View.INVISIBLE);
            mode = 0;
        }

        if (v == fullButton) {

            // In lite mode a full-window purchase popup is shown and the method returns before the
            // mode changes.
            if (Common.isLite()) { //show popup with purchase modal.
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View pView = inflater.inflate(R.layout.purchase_popup, null, false);
                pw = new PopupWindow(pView,
                        this.getWindow().getDecorView().getWidth(),
                        this.getDisplayContentHeight(), true);


                purchaseButton = (Button) pView.findViewById(R.id.purchaseButton);
                purchaseButton.setOnClickListener(this);

                closeButton = (Button) pView.findViewById(R.id.closeButton);
                closeButton.setOnClickListener(this);

                pw.showAtLocation((View) findViewById(R.id.editorlayout), Gravity.CENTER, 0, 0);
                return;
            }
            mode = 2;
            // Opening full mode defaults to the curve panel the first time, so finalImage can arm
            // the histogram.
            if (submode == 0) submode = 1;


            mainImage.notifyFinish = true;
            thumbListView.setVisibility(View.INVISIBLE);
            manualFilters.setVisibility(View.INVISIBLE);
            fullFilters.setVisibility(View.VISIBLE);

            // Called after the full panel becomes visible, because its tooltips anchor to views
            // inside that panel.
            checkFirstFull();
        }

        if (v == closeButton) {
            pw.dismiss();
        }

        if (v == purchaseButton) {
            pw.dismiss();
        }

        if (v == basicButton) {
            mode = 1;
            thumbListView.setVisibility(View.INVISIBLE);
            fullFilters.setVisibility(View.INVISIBLE);
            manualFilters.setVisibility(View.VISIBLE);

            // Listeners are detached while the bars are loaded from currentFilter, so setProgress
            // does not trigger UpdateBars and rebuild the filter. With no current filter, the bars
            // keep their previous positions.
            filter1.setOnSeekBarChangeListener(null);
            filter2.setOnSeekBarChangeListener(null);
            filter3.setOnSeekBarChangeListener(null);

            if (currentFilter != null) {
                filter1.setProgress(currentFilter.r);
                filter2.setProgress(currentFilter.g);
                filter3.setProgress(currentFilter.b);
            }

            filter1.setOnSeekBarChangeListener(this);
            filter2.setOnSeekBarChangeListener(this);
            filter3.setOnSeekBarChangeListener(this);
        }

    }


    /**
     * Display height minus the content view's top and the action bar height; for example, 1920 −
     * 72 − 0 gives 1848 pixels. Before Honeycomb it uses Display.getHeight instead of getSize.
     */
    public int getDisplayContentHeight() {
        WindowManager windowManager = this.getWindowManager();
        android.graphics.Point size = new android.graphics.Point();

        int actionBarHeight = 0;

        if (this.getActionBar() != null) {
            actionBarHeight = this.getActionBar().getHeight();
        }

        int contentTop = this.findViewById(android.R.id.content).getTop();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            windowManager.getDefaultDisplay().getSize(size);

            return size.y
                    - contentTop
                    - actionBarHeight;
        } else {
            Display d = windowManager.getDefaultDisplay();

            return d.getHeight()
                    - contentTop
                    - actionBarHeight;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Any move of the three basic bars rebuilds currentFilter from all three positions.
        if ((seekBar == filter1) ||
                (seekBar == filter2) ||
                (seekBar == filter3)) {
            UpdateBars();
        }

        if (seekBar == brightnessBar) {
            // Progress 256 is neutral; for example, 300 gives 44 and 200 gives −56.
            brightnessValue = progress - 256;
            createFullFilter();
            Log.d("brightness", Integer.toString(brightnessValue));
            if (mainImage.Preview)
                mainImage.refresh();
        }

        if (seekBar == contrastBar) {
            Log.d("progress", Float.toString(progress));
            // contrastValue ends up as 1 − (progress − 100)/100. Progress 100 gives 1, 150 gives
            // 0.5 and 50 gives 1.5, so moving the bar up lowers the value.
            contrastValue = (progress - 100);
            float resto = ((progress - 100) / 100.0f);
            contrastValue = 1 - resto;
            createFullFilter();

            Log.d("contrast", Float.toString(contrastValue));
            if (mainImage.Preview)
                mainImage.refresh();
        }

        if (seekBar == saturationBar) {
            Log.d("progress", Float.toString(progress));
            // Same mapping as contrast: progress 120 gives 0.8 and 80 gives 1.2.
            saturationValue = (progress - 100);
            float resto = ((progress - 100) / 100.0f);
            saturationValue = 1 - resto;
            createFullFilter();

            Log.d("saturation", Float.toString(saturationValue));
            if (mainImage.Preview)
                mainImage.refresh();
        }

        if (seekBar == redBar) {
            Log.d("progress", Float.toString(progress));
            // The overlay amount is progress/100; progress 40 gives 0.4. Green and blue below use
            // the same mapping.
            float resto = ((progress) / 100.0f);
            redValue = 0 + resto;
            createFullFilter();

            Log.d("red", Float.toString(redValue));
            if (mainImage.Preview)
                mainImage.refresh();
        }

        if (seekBar == greenBar) {
            Log.d("progress", Float.toString(progress));
            float resto = ((progress) / 100.0f);
            greenValue = 0 + resto;
            createFullFilter();

            Log.d("green", Float.toString(greenValue));
            if (mainImage.Preview)
                mainImage.refresh();
        }
        if (seekBar == blueBar) {
            Log.d("progress", Float.toString(progress));
            float resto = ((progress) / 100.0f);
            blueValue = 0 + resto;
            createFullFilter();

            Log.d("blue", Float.toString(blueValue));
            if (mainImage.Preview)
                mainImage.refresh();
        }
    }

    /**
     * All three bars at 0 clears currentFilter. Otherwise the bars become the knots, so bars at 0,
     * 128 and 255 give knots (0,0), (128,128) and (255,255), and the values are stored in r, g and
     * b as createFilter does.
     */
    protected void UpdateBars() {
        if ((filter1.getProgress() != 0) || (filter2.getProgress() != 0) || (filter3.getProgress() != 0)) {

            Point rgbKnots[] = new Point[3];
            rgbKnots[0] = new Point(filter1.getProgress(), filter1.getProgress());
            rgbKnots[1] = new Point(filter2.getProgress(), filter2.getProgress());
            rgbKnots[2] = new Point(filter3.getProgress(), filter3.getProgress());


            Filter aux = new Filter();
            aux.r = filter1.getProgress();
            aux.g = filter2.getProgress();
            aux.b = filter3.getProgress();

            aux.addSubFilter(new ToneCurveSubfilter(rgbKnots, null, null, null));
            currentFilter = aux;
        } else {
            currentFilter = null;
        }
        if (mainImage.Preview)
            mainImage.refresh();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Redraws once when a bar is released, which is the only seek bar redraw when Preview is off.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mainImage.refresh();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Binds the billing service only in lite mode and at most once per activity instance;
        // mServiceConn stays set across later onStart calls.
        if (Common.isLite()) { //just do this when lite is activated
            if (mServiceConn == null) {
                mServiceConn = new ServiceConnection() {
                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        mService = null;
                    }

                    @Override
                    public void onServiceConnected(ComponentName name,
                                                   IBinder service) {
                        // mService is set only when the connection completes, some time after
                        // bindService returns, and is cleared again on disconnect.
                        mService = IInAppBillingService.Stub.asInterface(service);
                    }
                };
                Intent serviceIntent =
                        new Intent("com.android.vending.billing.InAppBillingService.BIND");
                serviceIntent.setPackage("com.android.vending");
                bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

            }
        }
    }

    /**
     * Queries owned in-app purchases. A nonzero RESPONSE_CODE is turned into an exception and only
     * logged. Each purchase is consumed by its token, read from "token" or else "purchaseToken",
     * and the consume response is not checked.
     */
    protected void consumePurchases() {

        try {
            Bundle activeSubs =
                    mService.getPurchases(3, getPackageName(), "inapp", null);

            int purchaseState = activeSubs.getInt("RESPONSE_CODE");
            if (purchaseState != 0) throw new Exception("Error");

            ArrayList<String> ownedSkus =
                    activeSubs.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

            // Try to consume purchases
            for (String s : ownedSkus) {
                JSONObject o = new JSONObject(s);
                String pToken = o.optString("token", o.optString("purchaseToken"));


                int response = mService.consumePurchase(3, getPackageName(), pToken);
            }
        } catch (Exception e) {
            Log.d("error consume", Log.getStackTraceString(e));
        }
    }


    /**
     * Uses only the first three points of the combined rgb curve and flips y as 255 − y, so y 0
     * becomes 255 and y 55 becomes 200. The per-channel r, g and b arrays are ignored, and the
     * redraw happens even with Preview off.
     */
    @Override
    public void changedValues(android.graphics.Point[] rgb, android.graphics.Point[] r, android.graphics.Point[] g, android.graphics.Point[] b) {

        fullRGBKnots = new Point[3];
        fullRGBKnots[0] = new Point(rgb[0].x, 255 - rgb[0].y);
        fullRGBKnots[1] = new Point(rgb[1].x, 255 - rgb[1].y);
        fullRGBKnots[2] = new Point(rgb[2].x, 255 - rgb[2].y);

        createFullFilter();
        mainImage.refresh();
    }

    /**
     * Lets the crop view and curve editor ask whether live preview is on.
     */
    @Override
    public boolean isPreview() {
        return mainImage.Preview;
    }


    /**
     * Builds a new filter from the curve knots, brightness, contrast, saturation and colour
     * overlay, adding subfilters in that order and leaving out any that is neutral. With
     * everything neutral the filter has no subfilters. The colour overlay uses depth 100 with the
     * three channel fractions.
     */
    protected Filter createFullFilter() {
        Filter f = new Filter();
        if (fullRGBKnots != null) {
            f.addSubFilter(new ToneCurveSubfilter(fullRGBKnots, null, null, null));
        }
        if (brightnessValue != 0)
            f.addSubFilter(new BrightnessSubfilter(brightnessValue));
        if (contrastValue != 1)
            f.addSubFilter(new ContrastSubfilter(contrastValue));
        if (saturationValue != 1)
            f.addSubFilter(new SaturationSubfilter(saturationValue));
        if (redValue != 0 || greenValue != 0 || blueValue != 0) {
            f.addSubFilter(new ColorOverlaySubfilter(100, redValue, greenValue, blueValue));
        }

        fullFilter = f;
        return f;
    }
}
