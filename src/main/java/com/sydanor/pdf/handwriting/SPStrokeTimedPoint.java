/*
 * Appends points and stamps each with its position in the list, so an index of 0 marks the start
 * of a stroke.
 */
package com.sydanor.pdf.handwriting;

import java.util.ArrayList;
import java.util.List;

/**
 * The points of one handwriting stroke, in drawing order.
 */
public class SPStrokeTimedPoint {
    private final List<SPTimedPoint> mPoints = new ArrayList<SPTimedPoint>();

    public void add(SPTimedPoint point) {
        point.index = mPoints.size();
        mPoints.add(point);
    }

    public List<SPTimedPoint> getTimedPoints() {
        return mPoints;
    }
}
