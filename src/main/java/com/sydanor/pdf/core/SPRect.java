package com.sydanor.pdf.core;

/**
 * Rectangle in PDF user space: lower-left (llx, lly) and upper-right (urx, ury), y growing upward.
 */
public class SPRect {
	public float llx;
	public float lly;
	public float urx;
	public float ury;

	public SPRect() {
	}

	public SPRect(float llx, float lly, float urx, float ury) {
		this.llx = llx;
		this.lly = lly;
		this.urx = urx;
		this.ury = ury;
	}

	public float width() {
		return urx - llx;
	}

	public float height() {
		return ury - lly;
	}
}
