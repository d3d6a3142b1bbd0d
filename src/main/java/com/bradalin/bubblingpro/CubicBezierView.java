package com.bradalin.bubblingpro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The tone curve of the full filter mode: a Bezier path through the input, middle and output
 * points in a 0-255 frame as drawn (x left to right, y top to bottom). A drag moves the point that
 * curveMode picks: 0 the input point, 1 the output point, 2 the middle one.
 */
public class CubicBezierView extends View {

    public interface CurveViewListener {
        void changedValues(Point[] rgb, Point[] r, Point[] g, Point[] b);

        boolean isPreview();
    }

    public CurveViewListener listener;
    /**
     * Selects which entry of points a drag moves: 2, the middle point, until the caller changes
     * it.
     */
    public int curveMode = 2;

    /** Indexed by curveMode: input, output, middle. */
    private final Point[] points = new Point[3];
    private final Paint paint = new Paint();
    private final Path path = new Path();

    public CubicBezierView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setAntiAlias(true);
        reset();
    }

    /** Puts the straight diagonal back: bottom-left, centre, top-right. */
    public void reset() {
        points[0] = new Point(0, 255);
        points[1] = new Point(255, 0);
        points[2] = new Point(128, 128);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Separate x and y scales map the 0-255 frame onto the view even when the view is not
        // square.
        float sx = getWidth() / 255f;
        float sy = getHeight() / 255f;
        Point input = points[0];
        Point output = points[1];
        Point middle = points[2];
        // The control point that takes the quadratic Bezier through the middle point.
        path.reset();
        path.moveTo(input.x * sx, input.y * sy);
        // With the reset points the control point is (2*128 - 127.5, 2*128 - 127.5) = (128.5,
        // 128.5), so the diagonal stays straight.
        path.quadTo((2 * middle.x - (input.x + output.x) / 2f) * sx, (2 * middle.y - (input.y + output.y) / 2f) * sy,
                output.x * sx, output.y * sy);
        paint.setColor(Color.GRAY);
        // The paint is in stroke style, so this outlines the frame rather than filling it.
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setColor(Color.BLACK);
        canvas.drawPath(path, paint);
        for (int i = 0; i < points.length; i++) {
            paint.setColor(i == curveMode ? Color.RED : Color.BLACK);
            canvas.drawCircle(points[i].x * sx, points[i].y * sy, 8, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Maps the finger into the 0-255 frame. On a 510-pixel-wide view, x 255 gives 127.5, which
        // rounds to 128.
        int x = Math.round(event.getX() * 255 / getWidth());
        int y = Math.round(event.getY() * 255 / getHeight());
        // The clamp holds a finger dragged past the edge at 0 or 255.
        points[curveMode] = new Point(Math.max(0, Math.min(255, x)), Math.max(0, Math.min(255, y)));
        invalidate();
        int action = event.getActionMasked();
        // The listener always hears the release, but hears moves only while isPreview is true.
        // listener must be set before the first release.
        if (action == MotionEvent.ACTION_UP || (action == MotionEvent.ACTION_MOVE && listener.isPreview())) {
            // The curve goes out as input, middle, output, which is not the order of points. The
            // per-channel curves are always null.
            listener.changedValues(new Point[]{points[0], points[2], points[1]}, null, null, null);
        }
        // Returning true keeps the move and up events of the gesture coming to this view.
        return true;
    }
}
