/*
 * Keeps one bitmap and at most one pending render per node. The page calls invalidateNodeBounds
 * after its bounds move and updateVisibility or invalidate as the view scrolls or the page
 * changes; a render reads bounds and zoom when it starts and, when done, stores the bitmap with
 * the rectangle it covers, redraws the view and checks visibility again.
 */
package com.sydanor.pdf.viewer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;

/**
 * The rendered content of a part of a page (pageRelativeRect, in fractions of the page; the root
 * is (0,0,1,1)). It renders, through SPDocument.renderPageToBitmap, the part that is visible at
 * the current zoom, and drops its bitmap when the page leaves the view.
 */
class SPPageViewNode {
	private final SPView mDocumentView;
	private final RectF mPageRelativeRect;
	private final SPPageView mPage;
	private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	/** This node's rectangle in the view's content coordinates. */
	private final RectF mTargetRect = new RectF();
	private Bitmap mBitmap;
	/** Where mBitmap goes, in content coordinates. */
	private final RectF mBitmapRect = new RectF();
	private boolean mStale = true;
	private AsyncTask<Void, Void, Bitmap> mRenderTask;

	SPPageViewNode(SPView documentView, RectF pageRelativeRect, SPPageView page, int level,
			SPPageViewNode parent) {
		mDocumentView = documentView;
		mPageRelativeRect = pageRelativeRect;
		mPage = page;
	}

	/**
	 * Maps the fractions onto the page's current bounds, e.g. page left 0 and width 1000 with
	 * fraction 0.5 gives 500; stale because the old bitmap fits the old bounds.
	 */
	void invalidateNodeBounds() {
		RectF b = mPage.mBounds;
		mTargetRect.set(b.left + b.width() * mPageRelativeRect.left, b.top + b.height() * mPageRelativeRect.top,
				b.left + b.width() * mPageRelativeRect.right, b.top + b.height() * mPageRelativeRect.bottom);
		mStale = true;
	}

	void draw(Canvas canvas) {
		if (mBitmap != null && !mBitmap.isRecycled()) {
			canvas.drawBitmap(mBitmap, null, mBitmapRect, mBitmapPaint);
		}
	}

	/** Renders what is visible when it is not shown yet; frees the bitmap when nothing is. */
	void updateVisibility() {
		RectF visible = new RectF();
		if (!visible.setIntersect(mTargetRect, mDocumentView.getViewRect())) {
			if (mRenderTask != null) {
				// cancel(false) lets a running render finish, but onPostExecute is then skipped,
				// so its bitmap is never stored.
				mRenderTask.cancel(false);
				mRenderTask = null;
			}
			mBitmap = null;
			mStale = true;
			return;
		}
		// One render at a time; a new one starts when the page changed or the view scrolled beyond
		// the rendered part.
		if (mRenderTask == null && (mStale || !mBitmapRect.contains(visible))) {
			render(visible);
		}
	}

	/** The page changed: render it again. */
	void invalidate() {
		mStale = true;
		updateVisibility();
	}

	private void render(final RectF visible) {
		final RectF page = mPage.mBounds;
		// Pixels per PDF point: the page is laid out at the view width times the zoom.
		final float dpi = 72f * mPage.getAspectRatio() * mDocumentView.getZoom();
		// The visible part relative to the page's top-left, widened outward to whole pixels, e.g.
		// 10.4 to 20.6 gives 10 to 21.
		final Rect region = new Rect((int) Math.floor(visible.left - page.left),
				(int) Math.floor(visible.top - page.top), (int) Math.ceil(visible.right - page.left),
				(int) Math.ceil(visible.bottom - page.top));
		final int index = mPage.mIndex;
		// Cleared before the task runs, so an invalidate during rendering sets it again and the
		// follow-up check renders once more.
		mStale = false;
		mRenderTask = new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				return mDocumentView.getDocument().renderPageToBitmap(index, dpi, region);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				mRenderTask = null;
				if (bitmap != null) {
					mBitmap = bitmap;
					mBitmapRect.set(page.left + region.left, page.top + region.top, page.left + region.right,
							page.top + region.bottom);
					mDocumentView.invalidate();
					// The view may have scrolled during the render, so a newer visible part is
					// rendered next.
					updateVisibility();
				}
			}
		};
		mRenderTask.execute();
	}
}
