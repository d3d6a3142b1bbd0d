/*
 * Shows a picture fitted and centred in the view, covered by a coloured overlay in which each
 * circle in mCircles is cut out as a see-through hole. addCircle places a new circle at the view
 * centre and selects it, and removeCircle deletes the selected circle and selects another. A
 * single finger moves the selected circle, and the ScaleGestureDetector changes its radius with a
 * pinch. Every change calls invalidate, and onDraw rebuilds the overlay from the circle set on
 * each frame, using the size that onMeasure stores in mMeasuredRect.
 */
package com.bradalin.bubblingpro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;

public class BubbleView extends View {

	private static final String TAG = "BubbleView";
	private ScaleGestureDetector mScaleDetector;
	/**
	 * Copy of originalBitmap scaled to the measured size; null means onDraw must rebuild it before
	 * drawing.
	 */
	private Bitmap mBitmap=null;
	private Bitmap originalBitmap;
	private float mScaleFactor = 1.f;
	private Rect mMeasuredRect;
	/**
	 * Off-screen layer that holes are cleared into, so the picture shows through where a circle
	 * lies.
	 */
	private Bitmap overlay;
	private Canvas overlayCanvas;

	// touch position where the current drag started
	private int initialX = 0;
	private int initialY = 0;

	/**
	 * Radius the selected circle had when it was selected; each pinch multiplies this base, not
	 * the current radius.
	 */
	private int initialRadius = 0;
	/**
	 * Fingers counted as down by the down and up cases of onTouchEvent.
	 */
	private int currentTouches = 0;

	/**
	 * 0 draws a semi-transparent overlay with outlined holes; any other value draws an opaque
	 * overlay with plain holes.
	 */
	public int mode = 0;
	/**
	 * Centre of the selected circle when the drag snapshot was taken.
	 */
	private int circleInitialX = 0;
	private int circleInitialY = 0;
	private int firstPointerID = -1;
	/**
	 * Set once a second finger goes down, so moves are ignored until only one finger is left.
	 */
	private boolean locked = false;
	/**
	 * Tells the next move event to take a fresh snapshot before applying offsets, so the circle
	 * does not jump to follow a different finger.
	 */
	private boolean reload = false;

	/**
	 * Circle that drags and pinches act on; while it is null, touch input is not handled.
	 */
	private CircleArea currentCircle;

	private Paint mCirclePaint;
	private Paint transparentPaint = new Paint();
	private Paint semiTransparentPaint = new Paint();
	private Paint transparentWithBorder = new Paint();
	private Paint solidPaint = new Paint();

	public int backgroundColor = Color.rgb(0, 0, 255);

	private static class CircleArea {
		int radius;
		int centerX;
		int centerY;

		CircleArea(int centerX, int centerY, int radius) {
			this.radius = radius;
			this.centerX = centerX;
			this.centerY = centerY;
		}

		@Override
		public String toString() {
			return "Circle[" + centerX + ", " + centerY + ", " + radius + "]";
		}
	}

	private static final int CIRCLES_LIMIT = 100;
	private final Random mRadiusGenerator = new Random();
	/**
	 * CircleArea keeps Object equality, so every instance is distinct and the iteration order is
	 * unspecified rather than insertion order.
	 */
	private HashSet<CircleArea> mCircles = new HashSet<CircleArea>(CIRCLES_LIMIT);
	private SparseArray<CircleArea> mCirclePointer = new SparseArray<CircleArea>(CIRCLES_LIMIT);
	private static final int RADIUS_LIMIT = 50;

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// The factor is cumulative across gestures and is reset when adding or removing a
			// circle selects another. The radius is always recomputed from initialRadius, so
			// rounding does not compound. For example, radius 60 at factor 2.5 becomes 150.
			mScaleFactor *= detector.getScaleFactor();

			// Don't let the object get too small or too large.
			mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor, 5.0f));

			// Make the circle bigger or smaller
			if (currentCircle != null) { currentCircle.radius = (int)(initialRadius * mScaleFactor);  }

			invalidate();
			return true;
		}
		
	}

	public BubbleView(Context ct, AttributeSet attrs, int defStyle) {
		super(ct, attrs, defStyle);

		init(ct);
	}

	public BubbleView(Context ct, AttributeSet attrs) {
		super(ct, attrs);

		init(ct);
	}

	public BubbleView(Context ct) {
		super(ct);

		init(ct);
	}
	
	/**
	 * Add a circle
	 */
	public void addCircle() {
		int initialX = getWidth()/2;
		int initialY = getHeight()/2;
		// Clearing the selection first makes obtainTouchedCircle create a new circle and set
		// initialRadius to its radius.
		currentCircle = null;
		mScaleFactor = 1.f;
		final CircleArea touchedCircle = obtainTouchedCircle(initialX, initialY);
		currentCircle = touchedCircle;
		touchedCircle.centerX = initialX;
		touchedCircle.centerY = initialY;
		invalidate();
	}
	
	/**
	 * Remove a circle
	 */
	public void removeCircle() {
		// Drops the selected circle; if that is null nothing matches and the set is unchanged.
		if (mCircles.size() > 0) { mCircles.remove(currentCircle); }
		if (mCircles.size() > 0) {
			// Picks whatever circle the HashSet iterator yields last, which need not be the one
			// added last.
			currentCircle = (CircleArea) getLastElement(mCircles);
			// The newly selected circle is the base for the next pinch, at its present size.
			initialRadius = currentCircle.radius;
			mScaleFactor = 1.f;
		} else {
			currentCircle = null;
		}
		invalidate();
	}
	/**
	 * Walks the whole iterator and returns the final element; itr.next() throws
	 * NoSuchElementException on an empty collection, so the caller checks the size first.
	 */
	public Object getLastElement(final Collection c) {
		final Iterator itr = c.iterator();
		Object lastElement = itr.next();
		while(itr.hasNext()){
			lastElement = itr.next();
		}
		return lastElement;
	}

	public void onStart() {
	}

	/**
	 * Runs from every constructor: attaches the pinch listener, prepares the paints and empties
	 * the pointer map.
	 */
	private void init(Context ct) {
		mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());

		initPaints(); 
		clearCirclePointer();
		invalidate();
	}

	/**
	 * The paints take backgroundColor at the time this runs, so a later change to that field shows
	 * only after initPaints is called again.
	 */
	public void initPaints() {
		mCirclePaint = new Paint();
		mCirclePaint.setColor(backgroundColor);
		mCirclePaint.setStrokeWidth(40);
		mCirclePaint.setStyle(Paint.Style.FILL);
		transparentPaint.setColor(Color.WHITE);
		// CLEAR mode erases the overlay pixels under a circle instead of painting them, leaving a
		// transparent hole.
		transparentPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		transparentWithBorder.setColor(Color.BLACK);
		transparentWithBorder.setStyle(Paint.Style.STROKE);
		transparentWithBorder.setStrokeWidth(5);
		semiTransparentPaint.setColor(backgroundColor);
		// Alpha 100 of 255 lets the picture show dimly through the overlay in mode 0.
		semiTransparentPaint.setAlpha(100);
		solidPaint.setColor(backgroundColor);
	}

	/**
	 * Scales by the longer side only, keeping the aspect ratio: a landscape image is fitted to
	 * maxWidth, a square or portrait one to maxHeight. For a 2000x1000 image and limits 1080x1920
	 * the ratio is 0.54, giving 1080x540.
	 */
	private static Bitmap newResize(Bitmap bitmap, int maxWidth, int maxHeight) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		float scaleRatio = (float) maxHeight / height;
		if (width > height)
			scaleRatio = (float) maxWidth/ width;

		Matrix matrix = new Matrix();
		matrix.postScale(scaleRatio, scaleRatio);

		return Bitmap.createBitmap(bitmap, 0, 0,
				bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
	private static Bitmap resize(Bitmap image, int maxWidth, int maxHeight) {
		Log.d("maxwidth", Integer.toString(maxWidth));
		Log.d("maxheight", Integer.toString(maxHeight));
		// A zero or negative bound returns the image untouched.
		if (maxHeight <= 0 || maxWidth <= 0)
		{
			Log.d("ss", "salgo");
			return image;
		}
		else
		{
			int width = image.getWidth();
			int height = image.getHeight();
			Log.d("imagewidth", Integer.toString(width));
			Log.d("imageheight", Integer.toString(height));

			float ratioBitmap = (float) width / (float) height;
			float ratioMax = (float) maxWidth / (float) maxHeight;

			int finalWidth = maxWidth;
			int finalHeight = maxHeight;
			// A box wider than tall keeps maxHeight and derives the width from the image ratio;
			// otherwise it keeps maxWidth and derives the height. A 1000x500 image in an 800x400
			// box gives ratioMax 2, so the width is 400*2 = 800.
			if (ratioMax > 1) {
				finalWidth = (int) (maxHeight * ratioBitmap);
			} else {
				finalHeight = (int) (maxWidth / ratioBitmap);
			}
			Log.d("finalwidth", Integer.toString(finalWidth));
			Log.d("finalheight", Integer.toString(finalHeight));
			image = Bitmap.createScaledBitmap(image, finalWidth, finalHeight, true);
			return image;
		}
	}

	public void setImageBitmap(Bitmap theImage) {
		originalBitmap = theImage;
		// Clearing the scaled copy makes the next onDraw rescale from the new picture.
		mBitmap  = null;
		invalidate();
	}

	@Override
	public void onDraw(Canvas canv) {
		if (overlay == null)
		{
			// Created once, at the size the view has on its first draw.
			overlay = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);  
			this.overlayCanvas = new Canvas(overlay);
		}

		if (mBitmap == null) 
		{
			// Scaled here rather than in setImageBitmap because mMeasuredRect is only set by
			// onMeasure.
			mBitmap = newResize(originalBitmap, mMeasuredRect.width(), mMeasuredRect.height());
		}
		// Wipes the previous frame, since holes left by moved or removed circles would otherwise
		// remain.
		overlayCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		if (mode == 0) { overlayCanvas.drawPaint(semiTransparentPaint); }
		else { overlayCanvas.drawPaint(solidPaint); }

		for (CircleArea circle : mCircles) {
			overlayCanvas.drawCircle(circle.centerX, circle.centerY, circle.radius, transparentPaint);
			// Mode 0 outlines each hole with a 5 px black stroke.
			if (mode == 0) { overlayCanvas.drawCircle(circle.centerX, circle.centerY, circle.radius, transparentWithBorder); }
		}

		// Centres the picture: a view 1080 px wide and a bitmap 960 px wide give cx = 60.
		final int cx = (mMeasuredRect.width()-mBitmap.getWidth()) >> 1;
		final int cy = (mMeasuredRect.height()-mBitmap.getHeight()) >> 1;
		canv.drawBitmap(mBitmap, cx, cy, null);
		// The overlay is drawn last and stretched over the measured area, so it covers the
		// picture.
		canv.drawBitmap(overlay, null, mMeasuredRect, null);
	}

	/**
	 * Records the touch point and circle centre that later moves are measured from; nothing is
	 * recorded without a selected circle.
	 */
	private void snapshot(MotionEvent event) {
		if (currentCircle != null) {
			initialX = (int) event.getX();
			initialY = (int) event.getY();

			circleInitialX = currentCircle.centerX;
			circleInitialY = currentCircle.centerY;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every event reaches the scale detector first, so a pinch resizes the circle even while
		// dragging is locked.
		mScaleDetector.onTouchEvent(event);
		boolean result = false;
		if(currentCircle!=null) {
			int pointerIndex;

			int xOffset;
			int yOffset;

			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_DOWN:
				Log.w(TAG, "action pointer down");
				int pointers = event.getPointerCount();
				currentTouches++;

				// A second finger locks dragging, so a pinch does not also move the circle.
				if (currentTouches > 1) {
					locked = true;
				}

				// Only a lone finger starts a drag; with more pointers the event stops here.
				if (pointers != 1) {
					break;
				}
				pointerIndex = event.getActionIndex();

				if (firstPointerID == -1) {
					firstPointerID = event.getPointerId(pointerIndex);
				}
				snapshot(event);
				// a single finger going down also runs the move step
			case MotionEvent.ACTION_MOVE: {
				pointers = event.getPointerCount();

				if (locked) {
					// Do nothing
				} else {
					if(reload) { 
						snapshot(event); 
						reload = false; 
					}

					if (pointers == 1) {
						int newX = (int) event.getX();
						int newY = (int) event.getY();

						// The centre moves by the finger's offset from the snapshot: a touch going
						// from (100,200) to (130,180) moves a circle at (300,400) to (330,380).
						xOffset = newX - initialX;
						yOffset = newY - initialY;

						currentCircle.centerX = circleInitialX + xOffset;
						currentCircle.centerY = circleInitialY + yOffset;
						invalidate();
						result = true;
					}
				}
			} break;
			// Last finger lifted: unlock, then fall through into the pointer-up count.
			case MotionEvent.ACTION_UP:
				locked = false;
			case MotionEvent.ACTION_POINTER_UP:
				Log.w("pointer up", "up");
				currentTouches--;
				// Back to one finger: unlock and ask the next move to re-snapshot, because getX
				// here may still read the finger being lifted.
				if (currentTouches == 1) {
					snapshot(event);
					locked = false;
					reload = true;
				}
				result = true;
				break;
			case MotionEvent.ACTION_CANCEL:    
				// The system ends the gesture: no finger is down any more.
				currentTouches = 0;
				locked = false;
				result = true;
				break;
			}

			// The event counts as consumed if either the view's default handling or the cases
			// above report it.
			result = super.onTouchEvent(event) || result;
		} else {
			// Without a selected circle the event is still claimed, so the view keeps receiving
			// the gesture.
			result = true;
		}

		return result;
	}

	@SuppressWarnings("unused")
	private void clearCirclePointer() {
		Log.w(TAG, "clearCirclePointer");
		mCirclePointer.clear();
	}

	/**
	 * Straight-line distance between the first two pointers; the event must hold at least two.
	 */
	@SuppressLint("FloatMath") 
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Writes the point halfway between the first two pointers into point.
	 */
	@SuppressWarnings("unused")
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * Returns the selected circle if there is one; otherwise it creates a circle at the given
	 * point with a radius of 50 to 99, adds it to the set and makes its radius the pinch base.
	 */
	private CircleArea obtainTouchedCircle(final int xTouch, final int yTouch) {
		CircleArea touchedCircle = null;
		if (currentCircle != null) {
			touchedCircle = currentCircle;         	
		} else {
			if(touchedCircle == null) {
				touchedCircle = new CircleArea(
						xTouch, 
						yTouch,
						mRadiusGenerator.nextInt(RADIUS_LIMIT) + RADIUS_LIMIT /*radius*/);

				Log.w(TAG, "Added circle " + touchedCircle);
				mCircles.add(touchedCircle);
			} 
			this.initialRadius = touchedCircle.radius;
		}
		return touchedCircle;
	}

	/**
	 * Returns the first circle in set order whose disk holds the point, edge included, or null. It
	 * compares squared distances to avoid a square root, so a touch 3 and 4 px from the centre of
	 * a radius-5 circle counts.
	 */
	private CircleArea getTouchedCircle(final int xTouch, final int yTouch) {
		CircleArea touched = null;
		for (final CircleArea circle : mCircles) {
			if ((circle.centerX - xTouch) * (circle.centerX - xTouch)
					+ (circle.centerY - yTouch) * (circle.centerY - yTouch) <= circle.radius
					* circle.radius) {
				touched = circle;
				break;
			}
		}
		return touched;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Rebuilt on each measure pass; onDraw uses it for scaling, centring and the overlay
		// bounds.
		mMeasuredRect = new Rect(0, 0, getMeasuredWidth(), getMeasuredHeight());
	}
}
