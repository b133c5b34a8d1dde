/*
 * Pairs a fixed view position and creation time with text fields the drawing view fills before
 * storing the point.
 */
package com.sydanor.pdf.handwriting;

/**
 * A touch point of a handwriting stroke: x, y in view pixels, its index in the stroke (0 starts
 * a stroke), and, for the PDF content, its user-space coordinates ("x y") and the pen width at
 * that point.
 */
public class SPTimedPoint {
    public final float x;
    public final float y;
    public final long timestamp;
    public int index;
    public String penWidth;
    public String coordinates;

    public SPTimedPoint(float x, float y) {
        this.x = x;
        this.y = y;
        this.timestamp = System.currentTimeMillis();
    }

    /** The value with the given number of decimals, e.g. (0.502f, 2) gives "0.50". */
    public static String fastFormat(float value, int decimals) {
        // BigDecimal takes the float's exact binary value, rounded half up: 0.125f gives "0.13",
        // while 1.005f, stored just below, gives "1.00".
        return new java.math.BigDecimal(value).setScale(decimals, java.math.RoundingMode.HALF_UP).toPlainString();
    }
}
