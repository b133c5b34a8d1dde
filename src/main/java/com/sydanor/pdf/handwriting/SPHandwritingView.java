/*
 * Collects touch points into strokes, keeping each point in view pixels for drawing and, after the
 * listener's cvtCoor, as formatted user-space text with its pen width for the PDF. Finished
 * strokes go to mStrokes; undo moves the last to mUndone, redo brings it back, and a new stroke
 * empties mUndone. Each change of the stroke list is reported as onSigned or, when the list is
 * empty, onClear. Without a listener, view values are written unchanged as coordinates.
 */
package com.sydanor.pdf.handwriting;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.LinkedList;
import java.util.List;

/**
 * Free-hand drawing surface: each finger stroke is kept as timed points and drawn as smooth
 * Bezier curves. Every point is also converted to PDF user space through the listener.
 */
public class SPHandwritingView extends View {
    public interface OnSignedListener {
        void onSigned();

        void onClear();

        /** Converts the view point to user space in place; false when no page is under it. */
        boolean cvtCoor(PointF pt);
    }

    /**
     * Finished strokes in drawing order; getStrokes hands out this list itself.
     */
    private final LinkedList<SPStrokeTimedPoint> mStrokes = new LinkedList<SPStrokeTimedPoint>();
    /**
     * Undone strokes, most recent at the head, since push and pop work there.
     */
    private final LinkedList<SPStrokeTimedPoint> mUndone = new LinkedList<SPStrokeTimedPoint>();
    /**
     * Stroke in progress, null between strokes; it joins mStrokes only when the finger lifts.
     */
    private SPStrokeTimedPoint mCurrent;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mPenWidth = 3;
    private float mViewZoom = 1;
    private OnSignedListener mListener;

    public SPHandwritingView(Context context) {
        super(context);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setColor(Color.BLACK);
    }

    public void setPenColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    public int getPenColor() {
        return mPaint.getColor();
    }

    public void setPenWidth(float width) {
        mPenWidth = width;
    }

    public float getPenWidth() {
        return mPenWidth;
    }

    /** Pixels per PDF unit of the page drawn on, so widths can be written in PDF units. */
    public void setViewZoom(float zoom) {
        mViewZoom = zoom;
    }

    public void setOnSignedListener(OnSignedListener listener) {
        mListener = listener;
    }

    public LinkedList<SPStrokeTimedPoint> getStrokes() {
        return mStrokes;
    }

    /** The bounding box of all strokes, in view pixels. */
    public RectF getDirtyRect() {
        // Only point centres count, not the pen width, so the box is tighter than the ink by half
        // a width.
        RectF rect = null;
        for (SPStrokeTimedPoint stroke : mStrokes) {
            for (SPTimedPoint p : stroke.getTimedPoints()) {
                if (rect == null) {
                    rect = new RectF(p.x, p.y, p.x, p.y);
                } else {
                    rect.union(p.x, p.y);
                }
            }
        }
        return rect == null ? new RectF() : rect;
    }

    public void undo() {
        if (!mStrokes.isEmpty()) {
            // Pairs with redo: the most recently undone stroke is re-added at the end, where it
            // was.
            mUndone.push(mStrokes.removeLast());
            changed();
        }
    }

    public void redo() {
        if (!mUndone.isEmpty()) {
            mStrokes.add(mUndone.pop());
            changed();
        }
    }

    public void clear() {
        mStrokes.clear();
        mUndone.clear();
        changed();
    }

    private void changed() {
        invalidate();
        if (mListener != null) {
            if (mStrokes.isEmpty()) {
                mListener.onClear();
            } else {
                mListener.onSigned();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mCurrent = new SPStrokeTimedPoint();
            addPoint(event.getX(), event.getY());
            return true;
        case MotionEvent.ACTION_MOVE:
            // Samples batched into one MOVE event are added first, in order, so fast strokes keep
            // all their points.
            for (int i = 0; i < event.getHistorySize(); i++) {
                addPoint(event.getHistoricalX(i), event.getHistoricalY(i));
            }
            addPoint(event.getX(), event.getY());
            return true;
        case MotionEvent.ACTION_UP:
            addPoint(event.getX(), event.getY());
            // Kept only when some point survived cvtCoor; a stroke drawn wholly off the page is
            // dropped with no change event.
            if (mCurrent != null && !mCurrent.getTimedPoints().isEmpty()) {
                mStrokes.add(mCurrent);
                // Clearing the redo history stops redo from re-adding strokes undone before this
                // new one.
                mUndone.clear();
                changed();
            }
            mCurrent = null;
            return true;
        default:
            return false;
        }
    }

    private void addPoint(float x, float y) {
        // Points with no stroke started by a DOWN are ignored.
        if (mCurrent == null) {
            return;
        }
        PointF user = new PointF(x, y);
        // A point the listener cannot map is dropped, so it is neither drawn nor written.
        if (mListener != null && !mListener.cvtCoor(user)) {
            return;
        }
        SPTimedPoint point = new SPTimedPoint(x, y);
        point.coordinates = SPTimedPoint.fastFormat(user.x, 2) + " " + SPTimedPoint.fastFormat(user.y, 2);
        // Width in PDF units: screen width over pixels per unit, e.g. pen 3 at zoom 1.5 writes
        // "2.00".
        point.penWidth = SPTimedPoint.fastFormat(mPenWidth / mViewZoom, 2);
        mCurrent.add(point);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Every stroke takes the current width and colour, so changing the pen restyles earlier
        // strokes on screen while their saved penWidth text stays.
        mPaint.setStrokeWidth(mPenWidth);
        for (SPStrokeTimedPoint stroke : mStrokes) {
            canvas.drawPath(path(stroke.getTimedPoints()), mPaint);
        }
        if (mCurrent != null) {
            canvas.drawPath(path(mCurrent.getTimedPoints()), mPaint);
        }
    }

    /** The stroke through its points, each segment a Bezier curve with Catmull-Rom controls. */
    private static Path path(List<SPTimedPoint> points) {
        Path path = new Path();
        if (points.isEmpty()) {
            return path;
        }
        SPTimedPoint first = points.get(0);
        path.moveTo(first.x, first.y);
        // A tiny segment so a one-point stroke still draws a dot.
        path.lineTo(first.x + 0.1f, first.y);
        SPBezier curve = new SPBezier(first, first, first, first);
        for (int i = 1; i < points.size(); i++) {
            // Neighbours are clamped at the ends, so the first and last segments reuse an end
            // point as the missing neighbour.
            SPTimedPoint p0 = points.get(Math.max(i - 2, 0));
            SPTimedPoint p1 = points.get(i - 1);
            SPTimedPoint p2 = points.get(i);
            SPTimedPoint p3 = points.get(Math.min(i + 1, points.size() - 1));
            // Controls at p1+(p2-p0)/6 and p2-(p3-p1)/6 give joined segments a shared tangent,
            // e.g. p0=(0,0), p2=(60,0) puts control1 10 px right of p1.
            curve.update(p1, new SPTimedPoint(p1.x + (p2.x - p0.x) / 6, p1.y + (p2.y - p0.y) / 6),
                    new SPTimedPoint(p2.x - (p3.x - p1.x) / 6, p2.y - (p3.y - p1.y) / 6), p2);
            // About one line per 2 px of curve, at least 2, e.g. a length of 30 gives 15 steps.
            int steps = Math.max(2, (int) curve.length() / 2);
            for (int s = 1; s <= steps; s++) {
                float t = (float) s / steps;
                path.lineTo((float) curve.point(t, p1.x, curve.control1.x, curve.control2.x, p2.x),
                        (float) curve.point(t, p1.y, curve.control1.y, curve.control2.y, p2.y));
            }
        }
        return path;
    }
}
