/*
 * Holds one cubic Bezier segment defined by four SPTimedPoints. point evaluates the curve on one
 * axis at a parameter, and length samples it to estimate arc length.
 */
package com.sydanor.pdf.handwriting;

public class SPBezier {
    public SPTimedPoint startPoint;
    public SPTimedPoint control1;
    public SPTimedPoint control2;
    public SPTimedPoint endPoint;

    public SPBezier(SPTimedPoint startPoint, SPTimedPoint control1, SPTimedPoint control2, SPTimedPoint endPoint) {
        this.startPoint = startPoint;
        this.control1 = control1;
        this.control2 = control2;
        this.endPoint = endPoint;
    }

    /**
     * Replaces all four points in place, so the same object describes a new segment.
     */
    public void update(SPTimedPoint startPoint, SPTimedPoint control1, SPTimedPoint control2, SPTimedPoint endPoint) {
        this.startPoint = startPoint;
        this.control1 = control1;
        this.control2 = control2;
        this.endPoint = endPoint;
    }

    public float length() {
        // Ten steps give eleven samples; the first sample only seeds px and py.
        int steps = 10;
        float length = 0;
        double x, y, px = 0, py = 0;

        // Approximates the curve length by summing the chords between sampled points.
        for (int i = 0; i <= steps; i++) {
            float t = (float) i / steps;
            x = point(t, this.startPoint.x, this.control1.x, this.control2.x, this.endPoint.x);
            y = point(t, this.startPoint.y, this.control1.y, this.control2.y, this.endPoint.y);

            if (i > 0) {
                double xdiff = x - px, ydiff = y - py;
                // Fractions of each chord are kept, so a straight line from (0,0) to (25,0) has
                // ten 2.5 chords and yields 25.
                length = (float) (length + Math.sqrt(xdiff * xdiff + ydiff * ydiff));
            }

            px = x;
            py = y;
        }

        return length;
    }

    /**
     * Cubic Bernstein form with z as the parameter, w the start, x and y the controls and s the
     * end; z 0 gives w, z 1 gives s, and z 0.5 gives (w + 3x + 3y + s) / 8.
     */
    public double point(float z, float w, float x, float y, float s) {
        return (1.0D * w * (1.0 - z) * (1.0 - z) * (1.0 - z)) + (3.0D * x * (1.0 - z) * (1.0 - z) * (z)) + (3.0D * y * (1.0 - z) * (z) * (z)) + (s * (z) * (z) * (z));
    }
}
