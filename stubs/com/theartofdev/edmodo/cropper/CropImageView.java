package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Replacement for the image cropper's view, with the filter hooks that the filter editor uses: the
 * photo scaled to fit, and over it a crop window that a drag inside moves and a drag at a corner
 * resizes, kept within the photo. The window shows what the ApplyFilterListener makes of its pixels.
 */
public class CropImageView extends View {

    /**
     * Unlike the cropper's own Guidelines, there is no ON_TOUCH, and the default is OFF, not
     * ON_TOUCH.
     */
    public enum Guidelines {
        OFF, ON
    }

    /** Turns the window's pixels into what the view shows over the window. */
    public interface ApplyFilterListener {
        /** inProgress: the window is being dragged; a null answer shows the window as it is. */
        Bitmap getTransformedBitmap(Bitmap src, boolean inProgress);

        void finalImage(int mode, Bitmap src);
    }

    /** The mode that finalImage reports: the window was moved or resized and let go. */
    private static final int WINDOW_CHANGED = 2;

    public ApplyFilterListener applyFilterLister;
    public boolean Preview;
    /** When set, a drag that ends is reported through finalImage. */
    public boolean notifyFinish;
    public Guidelines guidelines = Guidelines.OFF;

    private Bitmap mBitmap;
    private Bitmap windowImage;
    private final RectF window = new RectF();
    private final Paint framePaint = new Paint();
    private final float touchRadius;
    private float lastX;
    private float lastY;
    private boolean dragLeft, dragTop, dragRight, dragBottom;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchRadius = 24 * getResources().getDisplayMetrics().density;
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
    }

    public void setImageBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        window.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        windowImage = null;
        invalidate();
    }

    public Bitmap getmBitmap() {
        return mBitmap;
    }

    /** The window in the photo's pixels. */
    public Rect getCropRect() {
        Rect rect = new Rect();
        window.round(rect);
        return rect;
    }

    public Bitmap getCroppedImage() {
        Rect rect = getCropRect();
        return Bitmap.createBitmap(mBitmap, rect.left, rect.top, rect.width(), rect.height());
    }

    /** Shows over the window what the listener makes of its pixels. */
    public void refresh() {
        if (mBitmap != null) {
            transform(false);
        }
    }

    private void transform(boolean inProgress) {
        windowImage = applyFilterLister == null ? null
                : applyFilterLister.getTransformedBitmap(getCroppedImage(), inProgress);
        invalidate();
    }

    private float scale() {
        return Math.min((float) getWidth() / mBitmap.getWidth(), (float) getHeight() / mBitmap.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap == null) {
            return;
        }
        float scale = scale();
        canvas.save();
        canvas.translate((getWidth() - mBitmap.getWidth() * scale) / 2, (getHeight() - mBitmap.getHeight() * scale) / 2);
        canvas.scale(scale, scale);
        canvas.drawBitmap(mBitmap, 0, 0, null);
        if (windowImage != null) {
            canvas.drawBitmap(windowImage, null, window, null);
        }
        // Nothing outside the window is dimmed here, unlike the real view's overlay.
        framePaint.setStrokeWidth(2 / scale);
        canvas.drawRect(window, framePaint);
        if (guidelines == Guidelines.ON) {
            for (int i = 1; i < 3; i++) {
                float x = window.left + window.width() * i / 3;
                float y = window.top + window.height() * i / 3;
                canvas.drawLine(x, window.top, x, window.bottom, framePaint);
                canvas.drawLine(window.left, y, window.right, y, framePaint);
            }
        }
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mBitmap == null) {
            return false;
        }
        float scale = scale();
        // The touch in the photo's pixels.
        float x = (event.getX() - (getWidth() - mBitmap.getWidth() * scale) / 2) / scale;
        float y = (event.getY() - (getHeight() - mBitmap.getHeight() * scale) / 2) / scale;
        float radius = touchRadius / scale;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                boolean nearLeft = Math.abs(x - window.left) < radius;
                boolean nearRight = !nearLeft && Math.abs(x - window.right) < radius;
                boolean nearTop = Math.abs(y - window.top) < radius;
                boolean nearBottom = !nearTop && Math.abs(y - window.bottom) < radius;
                // Only a corner resizes here. The real view also resizes by dragging a single
                // edge.
                if ((nearLeft || nearRight) && (nearTop || nearBottom)) {
                    dragLeft = nearLeft;
                    dragRight = nearRight;
                    dragTop = nearTop;
                    dragBottom = nearBottom;
                } else if (window.contains(x, y)) {
                    dragLeft = dragRight = dragTop = dragBottom = true;
                } else {
                    return false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                drag(x - lastX, y - lastY, radius);
                transform(true);
                break;
            case MotionEvent.ACTION_UP:
                if (notifyFinish && applyFilterLister != null) {
                    applyFilterLister.finalImage(WINDOW_CHANGED, getCroppedImage());
                }
                refresh();
                break;
        }
        lastX = x;
        lastY = y;
        return true;
    }

    /** Moves the dragged edges by dx, dy, keeping the window within the photo and not under min. */
    private void drag(float dx, float dy, float min) {
        float width = mBitmap.getWidth();
        float height = mBitmap.getHeight();
        if (dragLeft && dragRight) {
            window.offset(Math.max(-window.left, Math.min(width - window.right, dx)),
                    Math.max(-window.top, Math.min(height - window.bottom, dy)));
            return;
        }
        if (dragLeft) {
            window.left = Math.max(0, Math.min(window.right - min, window.left + dx));
        }
        if (dragRight) {
            window.right = Math.min(width, Math.max(window.left + min, window.right + dx));
        }
        if (dragTop) {
            window.top = Math.max(0, Math.min(window.bottom - min, window.top + dy));
        }
        if (dragBottom) {
            window.bottom = Math.min(height, Math.max(window.top + min, window.bottom + dy));
        }
    }
}
