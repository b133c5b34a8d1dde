package com.sydanor.pdf.core;

/**
 * Widget information of a form field, filled by nativeFieldGetWidgetInfo: maximum length
 * (0 = none) and the horizontal and vertical alignment (0 left/top, 1 centre, 2 right/bottom).
 */
public class SPFieldInfo {
	public int mMaxlen;
	public int mHalign;
	public int mValign;
}
