/*
 * Holds the clamped zoom factor and passes changes to its listeners; SPMultiTouchZoomImpl calls
 * setZoom while a pinch runs and commit when it ends.
 */
package com.sydanor.pdf.viewer.zoom;

import java.util.ArrayList;
import java.util.List;

/**
 * The view's zoom factor (1 = page width fits the view), between 1 and MAX_ZOOM.
 */
public class SPZoomModel {
	public static final float MAX_ZOOM = 5f;

	private float mZoom = 1f;
	private final List<SPZoomListener> mListeners = new ArrayList<SPZoomListener>();

	public float getZoom() {
		return mZoom;
	}

	public void setZoom(float zoom) {
		float old = mZoom;
		// Requests are clamped before the comparison, so asking for 7 at zoom 5 leaves the value
		// at 5 and notifies no one.
		mZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom));
		if (mZoom != old) {
			for (SPZoomListener l : mListeners) {
				l.zoomChanged(mZoom, old);
			}
		}
	}

	/** Ends a zoom gesture. */
	public void commit() {
		// Listeners hear commitZoom on every call, whether or not the zoom changed.
		for (SPZoomListener l : mListeners) {
			l.commitZoom();
		}
	}

	public void addEventListener(SPZoomListener listener) {
		mListeners.add(listener);
	}
}
