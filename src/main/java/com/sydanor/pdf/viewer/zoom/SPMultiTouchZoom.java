/*
 * Contract between the view and a pinch handler: touch events go in, and a flag tells the view
 * that a zoom has just ended, which it can read and reset.
 */
package com.sydanor.pdf.viewer.zoom;

import android.view.MotionEvent;

/**
 * Two-finger zoom gestures. After a zoom the view re-bases its one-finger drag origin.
 */
public interface SPMultiTouchZoom {
	/** True when the event belongs to a zoom gesture. */
	boolean onTouchEvent(MotionEvent ev);

	boolean isResetLastPointAfterZoom();

	void setResetLastPointAfterZoom(boolean reset);
}
