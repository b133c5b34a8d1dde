/*
 * Shows one document page as a bitmap inside a single ImageView child. setCurrent renders the page
 * on a background task. The bitmap is as wide as the given area, and its height keeps the page's
 * media-box proportions. The task then attaches the ImageView if needed, sets the bitmap and asks
 * for a layout. onLayout stretches that child over the whole view.
 */
package com.sydanor.pdf.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sydanor.pdf.core.SPBoxEnum;
import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.core.SPRect;

public class SPSingleView extends ViewGroup {

	private Paint mPaint;
	private Rect mClipRect;
	private SPDocument mDocument;
	private int mCurrent;
	
	public SPSingleView(Context context, SPDocument doc) {
		super(context);
		mDocument = doc;
		// A value of -1 means no page is set yet, so the first setCurrent call with any page
		// number starts a render.
		mCurrent = -1;
		setBackgroundColor(Color.WHITE);
		mPaint = new Paint();
		mClipRect = new Rect();
	}

	public SPSingleView(Context context, AttributeSet attrs, SPDocument doc) {
		super(context, attrs);
		mDocument = doc;
		mCurrent = -1;
		setBackgroundColor(Color.WHITE);
		mPaint = new Paint();
		mClipRect = new Rect();
	}
	
	public SPSingleView(Context context, AttributeSet attrs, int defStyle, SPDocument doc) {
		super(context, attrs, defStyle);
		mDocument = doc;
		mCurrent = -1;
		setBackgroundColor(Color.WHITE);
		mPaint = new Paint();
		mClipRect = new Rect();
	}
	
	public void setCurrent(int current, Rect rc) {
		// Asking for the page already set does nothing, so a recycled view that already shows that
		// page keeps its bitmap.
		if(mCurrent != current) {
			mCurrent = current;
			if(mImageView == null) {
				mImageView = new ImageView(getContext());
				mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				mImageView.setBackgroundColor(Color.YELLOW);
			}
			// The previous page's image is cleared right away, so a reused view does not show it
			// while the new page renders.
			mImageView.setImageBitmap(null);
			mImageView.invalidate();
			mPageBitmap = null;
			final int page = current;
			mRenderTask = new AsyncTask<Rect, Void, Void>(){

				@Override
				protected Void doInBackground(Rect... params) {
					// The page is rendered at the width of the given area, keeping its proportions.
					SPRect box = mDocument.getPageBounds(page, SPBoxEnum.MEDIA);
					// For example, an area 1080 wide and a media box 540 wide give a scale of 2.
					// That passes 144 to the render call, and a box height of 792 becomes a bitmap
					// height of 1584.
					float scale = params[0].width() / box.width();
					mPageBitmap = mDocument.renderPageToBitmap(page, 72f * scale,
							new Rect(0, 0, params[0].width(), Math.round(box.height() * scale)));
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					// The ImageView is added only on the first finished render, and later pages
					// reuse the same child.
					if (mImageView.getParent() == null) {
						addView(mImageView);
					}
					mImageView.setImageBitmap(mPageBitmap);
					// This makes onLayout run so the newly added or refilled child is sized.
					requestLayout();
				}
				
			};
			mRenderTask.execute(rc);
		}
	}
	
	private ImageView mImageView;
	private AsyncTask<Rect, Void, Void> mRenderTask;
	private Bitmap mPageBitmap;
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (mImageView != null) {
			// The child's coordinates are relative to this view, so it spans from the origin to
			// this view's width and height.
			mImageView.layout(0, 0, r - l, b - t);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		canvas.getClipBounds(mClipRect);
		
	}

}
