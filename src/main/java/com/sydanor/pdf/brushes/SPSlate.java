/*
 * Records each stroke as points carrying position, width and colour, and both onDraw and
 * getPDFVectorData replay them segment by segment, so screen and PDF come from the same data. Pen
 * size and colour apply to points added after they are set; earlier strokes keep theirs.
 * getUsedRange gives the box the PDF coordinates are shifted into, and copyBitmap reuses onDraw
 * for a raster copy.
 */
package com.sydanor.pdf.brushes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Signature pad: finger strokes whose width falls from the maximum to the minimum pen size as
 * the finger speeds up. getPDFVectorData gives them as PDF path operators in the box of the used
 * range, (0, 0) at its lower left.
 */
public class SPSlate extends View {
    /** One stroke: x, y, width triples in view pixels. */
    private final List<List<float[]>> mStrokes = new ArrayList<List<float[]>>();
    /**
     * Stroke being drawn; null between strokes, so moves and lifts without a down are refused.
     */
    private List<float[]> mCurrent;
    /**
     * Time of the previous point, for the speed of the next.
     */
    private long mLastTime;
    private float mMinWidth = 1, mMaxWidth = 10;
    private int mColor = Color.BLACK;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SPSlate(Context context) {
        super(context);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * max is raised to min when smaller, so the width range never inverts.
     */
    public void setPenSize(float min, float max) {
        mMinWidth = min;
        mMaxWidth = Math.max(min, max);
    }

    public void setPenColor(int color) {
        mColor = color;
    }

    public boolean isEmpty() {
        return mStrokes.isEmpty();
    }

    public void clear() {
        mStrokes.clear();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mCurrent = new ArrayList<float[]>();
            // The first point takes the full width; the colour sits in the fourth slot and is cast
            // back to int when drawn.
            mCurrent.add(new float[] {x, y, mMaxWidth, mColor});
            mStrokes.add(mCurrent);
            mLastTime = event.getEventTime();
            break;
        case MotionEvent.ACTION_MOVE:
        case MotionEvent.ACTION_UP:
            if (mCurrent == null) {
                return false;
            }
            float[] last = mCurrent.get(mCurrent.size() - 1);
            // Speed in pixels per millisecond; the gap is at least 1 ms so equal timestamps never
            // divide by zero.
            float speed = (float) Math.hypot(x - last[0], y - last[1])
                    / Math.max(1, event.getEventTime() - mLastTime);
            mLastTime = event.getEventTime();
            // e.g. max 10, min 1: 20 px in 10 ms is speed 2, width 10/3, about 3.33; a still
            // finger keeps 10, fast moves bottom out at 1.
            float width = Math.max(mMinWidth, mMaxWidth / (1 + speed));
            mCurrent.add(new float[] {x, y, width, mColor});
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                mCurrent = null;
            }
            break;
        default:
            return false;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (List<float[]> stroke : mStrokes) {
            // Each segment runs from point i-1 to i with the later point's width and colour, so a
            // stroke holding only its down point draws nothing.
            for (int i = 1; i < stroke.size(); i++) {
                float[] a = stroke.get(i - 1), b = stroke.get(i);
                mPaint.setColor((int) b[3]);
                mPaint.setStrokeWidth(b[2]);
                canvas.drawLine(a[0], a[1], b[0], b[1], mPaint);
            }
        }
    }

    /** The box of all strokes with their widths, in view pixels. */
    public RectF getUsedRange() {
        RectF range = null;
        for (List<float[]> stroke : mStrokes) {
            for (float[] p : stroke) {
                // Each point grows by half its width on all sides, so the box covers the round
                // caps.
                RectF r = new RectF(p[0] - p[2] / 2, p[1] - p[2] / 2, p[0] + p[2] / 2, p[1] + p[2] / 2);
                if (range == null) {
                    range = r;
                } else {
                    range.union(r);
                }
            }
        }
        // No strokes gives an empty box at (0, 0).
        return range == null ? new RectF() : range;
    }

    private static String num(float v) {
        // US locale keeps a dot as decimal separator, as PDF needs, whatever the device language.
        return String.format(java.util.Locale.US, "%.2f", v);
    }

    /** The strokes as a PDF content stream in the used range's box (y up). */
    public String getPDFVectorData() {
        RectF range = getUsedRange();
        // Saves graphics state and sets round caps and joins (1 J, 1 j) to match the paint; the
        // closing Q restores it.
        StringBuilder sb = new StringBuilder("q 1 J 1 j\n");
        for (List<float[]> stroke : mStrokes) {
            for (int i = 1; i < stroke.size(); i++) {
                float[] a = stroke.get(i - 1), b = stroke.get(i);
                int c = (int) b[3];
                // Per segment: RGB colour as 0-1 fractions, width, then move, line and stroke; y
                // is flipped against range.bottom, e.g. range top 10 and bottom 110: view y 110
                // writes 0 and view y 10 writes 100.
                sb.append(num(Color.red(c) / 255f)).append(' ').append(num(Color.green(c) / 255f)).append(' ')
                        .append(num(Color.blue(c) / 255f)).append(" RG ").append(num(b[2])).append(" w ")
                        .append(num(a[0] - range.left)).append(' ').append(num(range.bottom - a[1])).append(" m ")
                        .append(num(b[0] - range.left)).append(' ').append(num(range.bottom - b[1])).append(" l S\n");
            }
        }
        return sb.append("Q").toString();
    }

    /** The drawing as a bitmap, on the view's background or on a transparent one. */
    public Bitmap copyBitmap(boolean withBackground) {
        // At least 1x1, since createBitmap rejects a zero size before layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (withBackground && getBackground() != null) {
            getBackground().draw(canvas);
        }
        // onDraw here paints only the strokes; without the background the rest stays transparent.
        onDraw(canvas);
        return bitmap;
    }
}
