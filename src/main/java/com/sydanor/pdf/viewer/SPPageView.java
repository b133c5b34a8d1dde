/*
 * Keeps one page of the document view: its unscaled size, a per-page scale factor and its bounds
 * in view space. It draws the page as a white rectangle, then the node's content, then tinted
 * boxes over field areas and red dashed "在此处签名" boxes over unsigned areas. Page size is the base
 * size times the aspect ratio times a given zoom. When the page is visible and the view's zoom
 * differs from the recorded one, updateVisibility converts the field and unsigned rectangles to
 * view coordinates in a background task and repaints when done. setAspectRatio asks the view to
 * recompute page sizes, while fitWidth leaves that to the caller.
 */
package com.sydanor.pdf.viewer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.AsyncTask;

import com.sydanor.pdf.core.SPRect;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 页面视图
 * 
 */
class SPPageView {
	private static final String LOG_TAG = "SPPageView";
	/**
	 * 页面依赖的视图
	 */
	private SPView mDocumentView;

	/**
	 * 页面索引
	 */
	int mIndex;

	/**
	 * 页面的大小
	 */
	RectF mBounds;
	private float mPageWidth;
	private float mPageHeight;

	/**
	 * 页面缩放比例 每个页面都可能设置为不同的缩放比例
	 */
	private float mAspectRatio;

	private final Paint mFillPaint;
	private final Paint mFillAlphaPaint;
	private final Paint mUnsignedPaint;

	float mZoom;
	/**
	 * Scratch buffer reused for every rectangle conversion: row 0 holds the left-top corner (llx,
	 * ury) and row 1 the right-bottom corner (urx, lly), each overwritten in place by
	 * coordinateUserToView.
	 */
	private float[][] mPoints = new float[2][2];
	// Filled by a background task while the UI thread draws them, so both lists are safe to share.
	private List<RectF> mUnsignedRect = new CopyOnWriteArrayList<RectF>();// 未签署的区域，需要在页面上描述出来
	private List<RectF> mFieldsRect = new CopyOnWriteArrayList<RectF>();

	private SPPageViewNode mViewNode;

	SPPageView(SPView documentView, int pagenumber) {
		mFillPaint = fillPaint();
		mFillAlphaPaint = fillAlphaPaint();
		mUnsignedPaint = fillUnsignedPaint();
		mDocumentView = documentView;
		mIndex = pagenumber;

		mViewNode = new SPPageViewNode(documentView, new RectF(0, 0, 1, 1),
				this, 1, null);
		// A zoom of 0 means no rectangles have been converted yet, so the first visible
		// updateVisibility with a nonzero view zoom triggers conversion.
		mZoom = 0.0f;
	}

	public RectF getBounds() {
		return mBounds;
	}

	public float getPageHeight(float zoom) {
		// Example: a base height of 792 with an aspect ratio of 0.5 at zoom 2 gives 792.
		return mPageHeight * mAspectRatio * zoom;
	}

	public float getPageWidth(float zoom) {
		return mPageWidth * mAspectRatio * zoom;
	}

	public int getTop() {
		return Math.round(mBounds.top);
	}

	public int getBottom() {
		return Math.round(mBounds.bottom);
	}

	public void draw(Canvas canvas) {
		if (!isVisible())
			return;
		canvas.drawRect(mBounds, mFillPaint);
		mViewNode.draw(canvas);

		// Converted field boxes are drawn only while the view still lists fields for this page.
		if (mDocumentView.mFieldsRect.containsKey(mIndex)) {
			for (RectF rc : mFieldsRect) {
				canvas.drawRect(rc, mFillAlphaPaint);
			}
		}

		for (RectF rc : mUnsignedRect) {
			canvas.drawRect(rc, mFillAlphaPaint);
			canvas.drawText("在此处签名", rc.left, rc.bottom, mUnsignedPaint);

			// Dashes are 5 on and 5 off with phase 1. The effect is set only for the border and
			// cleared afterwards, so the next box's label is drawn without it.
			DashPathEffect s = new DashPathEffect(new float[] { 5, 5, 5, 5 },
					1);
			mUnsignedPaint.setPathEffect(s);
			canvas.drawRect(rc, mUnsignedPaint);

			mUnsignedPaint.setPathEffect(null);
		}

	}

	private Paint fillPaint() {
		Paint fillPaint = new Paint();
		fillPaint.setColor(Color.WHITE);
		fillPaint.setStyle(Paint.Style.FILL);
		return fillPaint;
	}

	private Paint fillAlphaPaint() {
		Paint fillPaint = new Paint();
		// An alpha of 50 out of 255 gives a faint blue overlay that leaves the page content
		// readable.
		fillPaint.setARGB(50, 105, 158, 255);
		fillPaint.setStyle(Paint.Style.FILL);
		return fillPaint;
	}

	private Paint fillUnsignedPaint() {
		Paint fillPaint = new Paint();
		fillPaint.setColor(Color.RED);
		fillPaint.setTextSize(10);
		fillPaint.setTypeface(Typeface.DEFAULT_BOLD);
		fillPaint.setStyle(Paint.Style.STROKE);
		return fillPaint;
	}

	public float getAspectRatio() {
		return mAspectRatio;
	}

	public void setAspectRatio(float aspectRatio) {
		// The view recomputes page sizes only on a real change.
		if (mAspectRatio != aspectRatio) {

			mAspectRatio = aspectRatio;
			mDocumentView.invalidatePageSizes();
		}
	}

	public boolean isVisible() {
		return RectF.intersects(mDocumentView.getViewRect(), mBounds);
	}

	void setBounds(RectF pageBounds) {
		mBounds = pageBounds;
		// Node bounds derive from the page bounds, so they must be invalidated whenever new bounds
		// are set.
		mViewNode.invalidateNodeBounds();
	}

	/** Fits the page to a new view width, as SPView.init does; the caller lays the pages out again. */
	void fitWidth(int width) {
		// Example: a width of 1080 on a 540-wide page gives 2.0. The result is a float division
		// because mPageWidth is a float.
		mAspectRatio = width / mPageWidth;
	}

	void setPageSize(float w, float h) {
		mPageWidth = w;
		mPageHeight = h;
	}

	public void updateVisibility() {
		mViewNode.updateVisibility();
		if (isVisible() && mZoom != mDocumentView.getZoom()) {
			// 确保显示状态下，缩放级别发生了改变就需要重新计算非签名
			mFieldsRect.clear();
			mZoom = mDocumentView.getZoom();
			AsyncTask<Void, Void, Void> coordConverter = new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {

					// Unsigned boxes are rebuilt in the same background pass as the field boxes.
					setNeedsRepaintUnsignedRect();
					// 如果文档存在已签署的域，则需要计算坐标
					if (mDocumentView.mFieldsRect.containsKey(mIndex)) {
						ArrayList<SPRect> rcs = mDocumentView.mFieldsRect
								.get(mIndex);
						for (int j = 0; j < rcs.size(); j++) {
							SPRect rc = rcs.get(j);
							mPoints[0][0] = rc.llx;
							mPoints[0][1] = rc.ury;
							mPoints[1][0] = rc.urx;
							mPoints[1][1] = rc.lly;
							mDocumentView.coordinateUserToView(mIndex,
									mPoints[0]);
							mDocumentView.coordinateUserToView(mIndex,
									mPoints[1]);

							RectF viewRC = new RectF();
							// After conversion, the two corners become the view rectangle's left,
							// top, right and bottom.
							viewRC.set(mPoints[0][0], mPoints[0][1],
									mPoints[1][0], mPoints[1][1]);
							mFieldsRect.add(viewRC);
						}

					}

					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					// onPostExecute runs on the UI thread, so the repaint is requested there only
					// after both lists are rebuilt.
					invalidate();
				}
			};
			coordConverter.execute();

		}
	}

	public void invalidate() {
		mViewNode.invalidate();
	}

	public void setNeedsRepaintUnsignedRect() {

		// The list is emptied first so it holds only this conversion. The map is keyed by page
		// index, so only this page's entry is read.
		mUnsignedRect.clear();
		TreeMap<Integer, ArrayList<SPRect>> unsignedFields = mDocumentView
				.getDocument().getFields().getUnsignedFieldsRects(false);

		// 如果文档存在未签署的域，则需要计算坐标
		if (unsignedFields.containsKey(mIndex)) {
			ArrayList<SPRect> rcs = unsignedFields.get(mIndex);
			for (int j = 0; j < rcs.size(); j++) {
				SPRect rc = rcs.get(j);
				mPoints[0][0] = rc.llx;
				mPoints[0][1] = rc.ury;
				mPoints[1][0] = rc.urx;
				mPoints[1][1] = rc.lly;
				mDocumentView.coordinateUserToView(mIndex, mPoints[0]);
				mDocumentView.coordinateUserToView(mIndex, mPoints[1]);

				RectF viewRC = new RectF();
				viewRC.set(mPoints[0][0], mPoints[0][1], mPoints[1][0],
						mPoints[1][1]);
				mUnsignedRect.add(viewRC);
			}
		}

	}
}
