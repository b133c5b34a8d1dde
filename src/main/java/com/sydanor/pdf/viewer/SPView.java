/*
 * Lays out every page of an SPDocument in one vertical strip and lets the user drag, fling and
 * zoom through it. showDocument posts init, which creates one SPPageView per page with a
 * width-fitting aspect ratio. invalidatePageSizes then stacks the page bounds, and those bounds
 * set the scroll limits that scrollTo enforces. Pinch zoom goes through an optional helper that is
 * built by reflection and drives the zoom model. The zoom model calls zoomChanged while the zoom
 * is live and commitZoom once it ends. The coordinate methods map between touch points in the view
 * and page user space, using each page's bounds and aspect ratio times zoom.
 */
package com.sydanor.pdf.viewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Scroller;

import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPBoxEnum;
import com.sydanor.pdf.core.SPDestination;
import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.core.SPPage;
import com.sydanor.pdf.core.SPRect;
import com.sydanor.pdf.viewer.zoom.SPMultiTouchZoom;
import com.sydanor.pdf.viewer.zoom.SPZoomListener;
import com.sydanor.pdf.viewer.zoom.SPZoomModel;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.TreeMap;

public class SPView extends View implements SPZoomListener {
    /**
     * Pixels of space between pages in the strip; invalidatePageSizes adds it after every page and
     * then removes the trailing one.
     */
    private static final int GAP = 5;
    /**
     * Milliseconds within which a second ACTION_DOWN counts as a double tap.
     */
    private static final int DOUBLE_TAP_TIME = 500;

    /**
     * Only MOVE lets ACTION_MOVE scroll the view; a touch classed as DBCLICK does not drag.
     */
    private enum TouchState {
        IDLE, MOVE, ZOOM, DBCLICK
    }

    /**
     * Event time of the last down that started a drag; a down classed as a double tap leaves it
     * unchanged.
     */
    private long mLastDownEventTime;
    private boolean mIsInitialized = false;
    /**
     * Keyed by page index starting at 0; loops read it with get(i), so the keys must run from 0
     * with no gaps.
     */
    private final SparseArray<SPPageView> mPageViews = new SparseArray<SPPageView>();
    private final Scroller mScroller;
    private TouchState mState = TouchState.IDLE;

    private float mLastX;
    private float mLastY;

    private int mCurrentPage;

    /**
     * Visible area in content coordinates; scrollTo clears it and getViewRect rebuilds it on
     * demand.
     */
    private RectF mViewRect;
    private VelocityTracker mVelocityTracker;

    private SPDocument mDocument;
    private static final String LOG_TAG = "SPView";

    /**
     * Total content size in pixels, set by invalidatePageSizes; the right and bottom scroll limits
     * subtract the view size from it.
     */
    private float mScrollSizeX;
    private float mScrollSizeY;

    private final SPZoomModel mZoomModel = new SPZoomModel();

    private SPMultiTouchZoom mMultiTouchZoom;
    /**
     * Set from zoomChanged until commitZoom, so that scroll changes during a zoom do not trigger
     * visibility updates.
     */
    private boolean mInZoom;

    /**
     * Filled from the document's fields at the end of init, and again by reLoadFieldRects.
     */
    public TreeMap<Integer, ArrayList<SPRect>> mFieldsRect;


    public SPView(final Context context, SPDocument document) {
        super(context);
        mDocument = document;
        mScroller = new Scroller(getContext());
        setKeepScreenOn(true);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setBackgroundColor(Color.LTGRAY);
        initMultiTouchZoomIfAvailable(mZoomModel);
        // Registering as the listener makes the zoom model call zoomChanged and commitZoom on this
        // view.
        mZoomModel.addEventListener(this);
    }

    /**
     * If the class cannot be found or built, mMultiTouchZoom stays null and onTouchEvent handles
     * single-finger touches only.
     */
    private void initMultiTouchZoomIfAvailable(final SPZoomModel zoomModel) {
        try {
            Class<?> multiTouchZoomClass = Class.forName("com.sydanor.pdf.viewer.zoom.SPMultiTouchZoomImpl");
            Constructor<?> constructor = multiTouchZoomClass.getConstructor(SPZoomModel.class);
            mMultiTouchZoom = (SPMultiTouchZoom) constructor.newInstance(zoomModel);
        } catch (Exception e) {
            System.out.println("Multi touch zoom is not available: " + e);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The ratio must be taken before the pages are refitted, because it divides the new zoomed
        // width by the first page's old bounds width. Example: width grows from 1000 to 1500 at
        // zoom 1, so the ratio is 1.5 and a scroll y of 2000 becomes 3000.
        float ratio = getScrollScaleRatio();
        // Pages fit the view's current width, so a resize refits them before they are laid out.
        for (int i = 0; i < mPageViews.size(); i++) {
            mPageViews.valueAt(i).fitWidth(getWidth());
        }
        invalidatePageSizes();
        invalidateScroll(ratio);
        commitZoom();
    }
    public SPDocument getDocument(){
        return mDocument;
    }
    /**
     * Returns 0 when there is no first page or it has no bounds yet; invalidateScroll returns
     * early in those cases.
     */
    private float getScrollScaleRatio() {
        float ratio = 0f;
        SPPageView firstView = mPageViews.get(0);
        if (firstView != null && firstView.mBounds != null) {
            float zoom = mZoomModel.getZoom();
            ratio = (getWidth() * zoom) / firstView.mBounds.width();
        }
        return ratio;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The update is posted so it runs after the scroll completes; during a zoom it is skipped,
        // because commitZoom updates every page itself.
        if (!mInZoom) {
            post(new Runnable() {
                public void run() {
                    updatePageVisibility();
                }
            });
        }
    }

    private int getTopLimit() {
        return 0;
    }

    private int getLeftLimit() {
        return 0;
    }

    private int getBottomLimit() {
        // Once pages are laid out this is never below 0, because content shorter than the view
        // sets mScrollSizeY to the view height.
        return Math.round(mScrollSizeY) - getHeight();
    }

    private int getRightLimit() {
        return Math.round(mScrollSizeX) - getWidth();
    }

    /**
     * Each axis is raised to the left/top limit and then lowered to the right/bottom limit, so the
     * upper limit wins if the two cross. Example: content width equal to the view width gives a
     * right limit of 0, so x is always 0.
     */
    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(Math.min(Math.max(x, getLeftLimit()), getRightLimit()),
                Math.min(Math.max(y, getTopLimit()), getBottomLimit()));
        mViewRect = null;
    }

    RectF getViewRect() {
        if (mViewRect == null) {
            mViewRect = new RectF(getScrollX(), getScrollY(), getScrollX() + getWidth(),
                    getScrollY() + getHeight());
        }
        return mViewRect;
    }

    /**
     * Each fling step goes through scrollTo, so the animation also stays inside the limits.
     */
    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
        }
    }

    /**
     * Pages are drawn in index order onto the same canvas.
     */
    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        final int size = mPageViews.size();
        for (int i = 0; i < size; i++) {
            final SPPageView view = mPageViews.get(i);
            view.draw(canvas);
        }
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        super.onTouchEvent(ev);
        performClick();
        // The multi-touch helper sees the event first and consumes it during a pinch. After a zoom
        // it asks for the last point to be reset, so that the next move does not jump by however
        // far the fingers travelled.
        if (mMultiTouchZoom != null) {
            if (mMultiTouchZoom.onTouchEvent(ev)) {
                return true;
            } else if (mMultiTouchZoom.isResetLastPointAfterZoom()) {
                setLastPosition(ev);
                mMultiTouchZoom.setResetLastPointAfterZoom(false);
            }
        }

        if (null == mVelocityTracker) {
            mVelocityTracker = VelocityTracker.obtain();
        }

        mVelocityTracker.addMovement(ev);

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                stopScroller();
                setLastPosition(ev);
                // Example: a down at t=1000 stores 1000 and starts a drag; a down at 1300 is 300
                // ms later, so it becomes DBCLICK; a down at 1600 is 600 ms after 1000, so it
                // drags again and stores 1600.
                if (ev.getEventTime() - mLastDownEventTime < DOUBLE_TAP_TIME) {
                    mState = TouchState.DBCLICK;
                } else {
                    mLastDownEventTime = ev.getEventTime();
                    mState = TouchState.MOVE;
                }

                break;
            case MotionEvent.ACTION_MOVE:
                if (mState == TouchState.MOVE) {
                    // The scroll moves opposite to the finger, so the content follows it; the
                    // fractional part of each delta is truncated.
                    scrollBy((int) (mLastX - ev.getX()), (int) (mLastY - ev.getY()));
                    setLastPosition(ev);
                }
                break;
            case MotionEvent.ACTION_UP:
                // Velocity is in pixels per second and is negated, because scrolling runs opposite
                // to the finger; the fling stays within the current scroll limits.
                mVelocityTracker.computeCurrentVelocity(1000);
                mScroller.fling(getScrollX(), getScrollY(), (int) -mVelocityTracker.getXVelocity(),
                        (int) -mVelocityTracker.getYVelocity(), getLeftLimit(), getRightLimit(), getTopLimit(),
                        getBottomLimit());
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                mState = TouchState.IDLE;
                break;
        }

        return true;
    }

    private void setLastPosition(final MotionEvent ev) {
        mLastX = ev.getX();
        mLastY = ev.getY();
    }

    /**
     * The current page becomes the first visible page in index order, and every page still gets
     * its visibility updated.
     */
    private void updatePageVisibility() {
        boolean firstPageFound = false;
        for (int i = 0; i < mPageViews.size(); i++) {
            final SPPageView pageView = mPageViews.get(i);
            if (!firstPageFound && pageView.isVisible()) {
                firstPageFound = true;
                mCurrentPage = i;
            }
            pageView.updateVisibility();
        }
    }

    private void goToPageImpl(int toPage) {
        // Scrolls so the page's top meets the view's top, subject to the scroll limits near the
        // end of the document.
        scrollTo(0, mPageViews.get(toPage).getTop());
    }

    public void goToPage(int toPage) {
        // Before init only the index is recorded, and init scrolls to it once pages exist.
        if (mIsInitialized) {
            goToPageImpl(toPage);
        }
        mCurrentPage = toPage;
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    private void init() {
        if (mIsInitialized) {
            return;
        }
        // The width must already be laid out: the aspect ratio w / pageW maps page units to pixels
        // at zoom 1.
        final int w = getWidth();
        final long count = mDocument.getPages().getCount();
        for (int i = 0; i < count; i++) {
            final SPPageView pageView = new SPPageView(this, i);
            mPageViews.put(i, pageView);
            final SPRect pageBound = mDocument.getPageBounds(i, SPBoxEnum.MEDIA);
            float pageW, pageH;
            long rotate = mDocument.getPageRotate(i);
            long r = rotate % 360;
            // A quarter-turn rotation swaps width and height. Example: a 612x792 page rotated 90
            // has width 792, so at a view width of 1080 the ratio is about 1.364.
            if (r == 90 || r == 270) {
                pageW = pageBound.height();
                pageH = pageBound.width();
            } else {
                pageW = pageBound.width();
                pageH = pageBound.height();
            }
            pageView.setPageSize(pageW, pageH);
            final float aspectRatio = w / pageW;
            pageView.setAspectRatio(aspectRatio);
        }
        mIsInitialized = true;
        invalidatePageSizes();
        goToPageImpl(mCurrentPage);
        mFieldsRect = mDocument.getFields().getFieldsRects();
    }

    /**
     * Stacks the pages top to bottom at full zoomed width. Example: two pages 400 high give bounds
     * 0 to 400 and 405 to 805, so the content is 805 high.
     */
    void invalidatePageSizes() {
        if (!mIsInitialized) {
            return;
        }
        final int width = getWidth();
        final int height = getHeight();
        float newSize = 0;
        final float z = getZoom();
        mScrollSizeX = width * z;
        int i = 0;

        for (; i < mPageViews.size(); i++) {
            final SPPageView pageView = mPageViews.get(i);
            final float pageHeight = pageView.getPageHeight(z);
            pageView.setBounds(new RectF(0, newSize, mScrollSizeX, newSize + pageHeight));
            newSize += pageHeight + GAP;
        }

        // With no pages this gives -5, so any positive view height falls into the centering
        // branch.
        newSize -= GAP;
        mScrollSizeY = newSize;

        // Pages shorter than the view are centered vertically
        if (height > newSize) {
            // Example: at a view height of 1000 with 805 of content, delta is 97.5 and the pages
            // move to 97.5 to 497.5 and 502.5 to 902.5.
            final float delta = (height - newSize) / 2;
            newSize = delta;
            for (i = 0; i < mPageViews.size(); i++) {
                final SPPageView pageView = mPageViews.get(i);
                final float pageHeight = pageView.getPageHeight(z);
                pageView.setBounds(new RectF(0, newSize, mScrollSizeX, newSize + pageHeight));
                newSize += pageHeight + GAP;
            }
            // Setting the content height equal to the view height makes the bottom scroll limit 0,
            // so centered content cannot scroll vertically.
            mScrollSizeY = height;
        }
    }

    private void invalidateScroll(float ratio) {
        if (!mIsInitialized) {
            return;
        }
        stopScroller();
        SPPageView firstView = mPageViews.get(0);
        if ((null == firstView) || (firstView.mBounds == null)) {
            return;
        }
        // Scales both offsets by the layout ratio so roughly the same part of the document stays
        // in view; scrollTo then clamps the result.
        scrollTo((int) (getScrollX() * ratio), (int) (getScrollY() * ratio));
    }

    private void stopScroller() {
        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
        }
    }

    public float getZoom() {
        return mZoomModel.getZoom();
    }

    @Override
    public void zoomChanged(final float newZoom, final float oldZoom) {
        mInZoom = true;
        stopScroller();
        // Bounds are recomputed before scrolling, so the clamp uses the new content size. Keeping
        // the view's center point fixed gives (scroll + half) * ratio - half. Example: width 1000,
        // scrollX 0, zoom 1 to 2 gives 500.
        float ratio = newZoom / oldZoom;
        invalidatePageSizes();
        scrollTo((int) ((getScrollX() + getWidth() / 2) * ratio - getWidth() / 2),
                (int) ((getScrollY() + getHeight() / 2) * ratio - getHeight() / 2));
        Log.d(LOG_TAG, "zoomChanged + " + newZoom);
    }

    @Override
    public void commitZoom() {
        // Once the zoom ends, each page is invalidated and its visibility updated at the final
        // zoom, and then the scroll-driven visibility updates resume.
        for (int i = 0; i < mPageViews.size(); i++) {
            final SPPageView pageView = mPageViews.get(i);
            pageView.invalidate();
            pageView.updateVisibility();
        }
        mInZoom = false;
        invalidate();
        Log.d(LOG_TAG, "zoomChanged - commitZoom");
    }

    public void refresh(int pagenumber) {
        SPPageView pageView = mPageViews.get(pagenumber);
        if (pageView != null) {
            pageView.invalidate();
        }
        invalidate();
    }

    public void showDocument() {
        Log.d(LOG_TAG, "showDocument");
        // Deferred with post; init reads getWidth, so the aspect ratios only make sense once the
        // view has a size.
        post(new Runnable() {
            public void run() {
                SPView.this.init();
                SPView.this.updatePageVisibility();
            }
        });
    }

    /**
     * touchPoint is overwritten with page user coordinates. The result is null outside any page or
     * while the document is rendering.
     */
    public SPAnnotation annotationOnTouch(PointF touchPoint) {
        SPAnnotation result = null;
        int index = pageIndexFromPoint(touchPoint);
        Log.d(LOG_TAG, "pageIndex is " + index);
        if (index >= 0 && !mDocument.isRendering()) {
            coordinateViewToUser(index, touchPoint);
            SPPage page = mDocument.getPages().getPage(index);
            result = page.annotationFromPoint(touchPoint.x, touchPoint.y);
            if (result != null) {
                Log.d(LOG_TAG, "annot type is " + result.getSubtype());
            }

        }
        return result;
    }

    /**
     * calculate page index with screen point.
     *
     * @param x x axis of screen point
     * @param y y axis of screen point
     * @return the page index of page which the screen point covers, or -1.
     */
    public int pageIndexFromPoint(float x, float y) {
        // Screen points are moved into content coordinates using the scroller's current position.
        // The first page whose bounds contain the point wins, and a point in a gap returns -1.
        final float curX = mScroller.getCurrX();
        final float curY = mScroller.getCurrY();
        x += curX;
        y += curY;
        for (int i = 0; i < mPageViews.size(); i++) {
            final SPPageView pageView = mPageViews.get(i);
            RectF bds = pageView.getBounds();
            if (bds.contains(x, y)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * calculate page index with screen point.
     *
     * @param touchPoint screen point
     * @return the page index of page which the screen point covers, or -1.
     */
    public int pageIndexFromPoint(PointF touchPoint) {
        final float curX = mScroller.getCurrX();
        final float curY = mScroller.getCurrY();
        float x = curX + touchPoint.x;
        float y = curY + touchPoint.y;
        for (int i = 0; i < mPageViews.size(); i++) {
            final SPPageView pageView = mPageViews.get(i);
            RectF bds = pageView.getBounds();
            if (bds.contains(x, y)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * convert view coordinate to user coordinate
     *
     * @param pageIndex  index of the page
     * @param touchPoint point in view coordinates, replaced with the user coordinates
     */
    public void coordinateViewToUser(int pageIndex, PointF touchPoint) {
        // An index out of range leaves the point unchanged; the same holds if the page fails to
        // load.
        if (pageIndex < 0 || pageIndex >= mPageViews.size()) {
            return;
        }
        final float curX = mScroller.getCurrX();
        final float curY = mScroller.getCurrY();
        float x = curX + touchPoint.x;
        float y = curY + touchPoint.y;
        final SPPageView pageView = mPageViews.get(pageIndex);
        RectF bds = pageView.getBounds();
        x -= bds.left;
        y -= bds.top;

        // Device pixels per page unit for this page: its width-fitting ratio times the current
        // zoom.
        float zoom = pageView.getAspectRatio() * getZoom();
        float[] arr = new float[]{x, y};
        SPPage page = mDocument.getPages().getPage(pageIndex);
        if (page.load()) {
            page.transformDevToPage(zoom, 0, arr);
            page.transformPointPageToUser(arr);
            touchPoint.set(arr[0], arr[1]);
        }
    }

    /**
     * Same conversion for a two-element array, written back in place.
     */
    public void coordinateViewToUser(int pageIndex, float[] apt) {
        PointF pt = new PointF(apt[0], apt[1]);
        coordinateViewToUser(pageIndex, pt);
        apt[0] = pt.x;
        apt[1] = pt.y;
    }

    /**
     * Converts the two corners separately and stores them back in the same rectangle.
     */
    public void coordinateViewToUser(int pageIndex, RectF rect) {
        PointF ptlt = new PointF(rect.left, rect.top);
        PointF ptrb = new PointF(rect.right, rect.bottom);
        coordinateViewToUser(pageIndex, ptlt);
        coordinateViewToUser(pageIndex, ptrb);
        rect.set(ptlt.x, ptlt.y, ptrb.x, ptrb.y);
    }

    /**
     * convert user coordinate to view coordinate and add the page's bounds offset
     *
     * @param pageIndex index of the page
     * @param apt       point in user coordinates, replaced with the view coordinates
     */
    public void coordinateUserToView(int pageIndex, float[] apt) {
        // The inverse of coordinateViewToUser. The page's bounds offset is added even when the
        // page does not load.
        SPPageView pageView = mPageViews.get(pageIndex);

        RectF bds = pageView.getBounds();

        float zoom = pageView.getAspectRatio() * getZoom();
        SPPage page = mDocument.getPages().getPage(pageIndex);
        if (page.load()) {
            page.transformPointUserToPage(apt);
            page.transformPageToDev(zoom, 0, apt);
        }

        apt[0] += bds.left;
        apt[1] += bds.top;
    }

    public float getPageRealZoom(int pageIndex) {
        // The same scale factor the coordinate conversions use for this page.
        return mPageViews.get(pageIndex).getAspectRatio() * getZoom();
    }

    public RectF getPageViewBounds(int pageIndex) {
        return mPageViews.get(pageIndex).getBounds();
    }

    public void refreshUnsignedRect(int pageIndex) {
        SPPageView pageView = mPageViews.get(pageIndex);
        // Marks the page's unsigned area for repainting and then invalidates that page view.
        pageView.setNeedsRepaintUnsignedRect();
        pageView.invalidate();
    }

    public void reLoadView() {
        // Dropping the page views and clearing the flag makes the posted init rebuild everything;
        // mCurrentPage is kept, so init returns to the same page.
        mPageViews.clear();
        mIsInitialized = false;
        showDocument();
    }

    public void reLoadFieldRects() {
        // Clears the map held so far, then replaces the field with the document's freshly computed
        // rectangles.
        mFieldsRect.clear();
        mFieldsRect = mDocument.getFields().getFieldsRects();
    }

    public void stopVelocity() {
        // Clears the collected samples so that a later fling ignores earlier movement.
        if (mVelocityTracker != null)
            mVelocityTracker.clear();
    }

    public void gotoDestination(SPDestination dest) {
        // Only GOTO destinations with a page index inside the document are handled; anything else
        // is ignored.
        if (dest != null && dest.getType() == SPDestination.DestType.GOTO.ordinal()) {
            int pageIndex = dest.getGotoPageIndex();
            SPRect rect = dest.getGotoPageRect();
            if (pageIndex >= 0 && pageIndex < mDocument.getPages().getCount()) {
                // If all four coordinates are left at their default, this is a plain page jump.
                if (rect.llx == SPDestination.DEST_USE_DEFAULT && rect.lly == SPDestination.DEST_USE_DEFAULT
                        && rect.urx == SPDestination.DEST_USE_DEFAULT && rect.ury == SPDestination.DEST_USE_DEFAULT) {
                    goToPage(pageIndex);
                    return;
                }
                // Otherwise a missing left or bottom becomes 0, a missing right or top copies the
                // left or bottom, and negative values are raised to 0.
                if (rect.llx == SPDestination.DEST_USE_DEFAULT) {
                    rect.llx = 0;
                }
                if (rect.lly == SPDestination.DEST_USE_DEFAULT) {
                    rect.lly = 0;
                }
                if (rect.urx == SPDestination.DEST_USE_DEFAULT) {
                    rect.urx = rect.llx;
                }
                if (rect.ury == SPDestination.DEST_USE_DEFAULT) {
                    rect.ury = rect.lly;
                }

                if (rect.llx < 0) {
                    rect.llx = 0;
                }
                if (rect.lly < 0) {
                    rect.lly = 0;
                }
                if (rect.urx < 0) {
                    rect.urx = 0;
                }
                if (rect.ury < 0) {
                    rect.ury = 0;
                }
                // The user-space point (llx, ury) is converted to content pixels and scrolled to
                // the view's top-left, subject to the scroll limits.
                float[] pt = new float[]{rect.llx, rect.ury};
                coordinateUserToView(pageIndex, pt);
                scrollTo((int) pt[0], (int) pt[1]);
            }
        }
    }

}
