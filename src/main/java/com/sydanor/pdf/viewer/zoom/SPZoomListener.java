/*
 * Callbacks from SPZoomModel: one for each change that survives clamping, then one when the
 * gesture ends.
 */
package com.sydanor.pdf.viewer.zoom;

/**
 * Told of zoom changes while a gesture runs, and of its end.
 */
public interface SPZoomListener {
	void zoomChanged(float newZoom, float oldZoom);

	void commitZoom();
}
