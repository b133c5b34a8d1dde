/*
 * Turns two-finger touch events into zoom changes on a shared SPZoomModel. The second finger down
 * records the distance between the fingers, each move multiplies the model's zoom by the
 * new-to-old distance ratio, and lifting a finger commits the model and raises the reset flag for
 * the view. Example: fingers going from 100 to 150 px apart at zoom 2 ask the model for 3.
 */
package com.sydanor.pdf.viewer.zoom;

import android.view.MotionEvent;

/**
 * Pinch zoom: the change of the distance between two fingers scales the zoom model; lifting a
 * finger commits the zoom. SPView loads this class by name.
 */
public class SPMultiTouchZoomImpl implements SPMultiTouchZoom {
	private final SPZoomModel mZoomModel;
	private float mLastDistance;
	private boolean mResetLastPointAfterZoom;

	public SPMultiTouchZoomImpl(SPZoomModel zoomModel) {
		mZoomModel = zoomModel;
	}

	private static float distance(MotionEvent ev) {
		return (float) Math.hypot(ev.getX(0) - ev.getX(1), ev.getY(0) - ev.getY(1));
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_POINTER_DOWN:
			// Only the second finger sets the baseline; a third finger leaves the current one in
			// place.
			if (ev.getPointerCount() == 2) {
				mLastDistance = distance(ev);
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			// mLastDistance of 0 means no pinch is running, and the check also keeps the division
			// below from using a zero baseline.
			if (mLastDistance > 0 && ev.getPointerCount() >= 2) {
				float d = distance(ev);
				mZoomModel.setZoom(mZoomModel.getZoom() * d / mLastDistance);
				mLastDistance = d;
				return true;
			}
			return false;
		case MotionEvent.ACTION_POINTER_UP:
			// A finger lift with no pinch running neither commits nor sets the flag, but the event
			// is still reported as consumed.
			if (mLastDistance > 0) {
				mLastDistance = 0;
				mZoomModel.commit();
				mResetLastPointAfterZoom = true;
			}
			return true;
		default:
			return false;
		}
	}

	@Override
	public boolean isResetLastPointAfterZoom() {
		return mResetLastPointAfterZoom;
	}

	@Override
	public void setResetLastPointAfterZoom(boolean reset) {
		mResetLastPointAfterZoom = reset;
	}
}
