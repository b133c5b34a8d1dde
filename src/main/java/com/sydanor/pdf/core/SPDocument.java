/*
 * Owns one native PDF document handle and forwards open, render, save, refresh and page-insert
 * requests to the native engine. open closes any previous document first. close destroys the
 * cached page list, drops the fields wrapper and releases the handle, and it also runs from
 * finalize. The SPPages and SPFields wrappers are built lazily from the handle and discarded when
 * the handle is released; the page list is also rebuilt after a successful blank-page insert.
 * close and renderPageToBitmap are synchronized on this object, so a close waits for a running
 * render.
 */
package com.sydanor.pdf.core;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

public final class SPDocument {
	static {
		SPJNIInitializer.load();
	}

	private final static String LOG_TAG = "SPDocument";

	private long mNativeDoc;
	private long mOpenRet;
	private String mFileName;

	private SPPages mPages = null;
	private SPFields mFields = null;
	private long mPfxPwdRet = 1;
	private boolean mIsRendering = false;

	@Override
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}

	public String verifyCertPassword(String keyFile, String keyPwd) {
		return nativeDocumentVerifyPfxPwd(keyFile, keyPwd);
	}

	public String verifyCertByePassword(byte[] keyBytes, String keyPwd) {
		return nativeDocumentVerifyPfxBytePwd(keyBytes, keyPwd);
	}

	public long getVerifyResult() {
		return mPfxPwdRet;
	}

	public long open(String fileName) {
		// A document still open on this object is closed first, with its cached pages and fields.
		close();
		// Cleared first so the returned status comes from this open only.
		mOpenRet = 0;
		mNativeDoc = nativeDocumentOpen(fileName);
		mFileName = fileName;
		// The engine sets mOpenRet: 0 ok, 2 password needed, 3 damaged file.
		return mOpenRet;
	}

	public synchronized boolean close() {
		// Stays -1 when no document is open, so close returns false in that case; otherwise it
		// returns true only when the native close returns 0.
		long ret = -1;
		Log.d(LOG_TAG, "close()");
		if (mNativeDoc != 0) {
			if (mPages != null) {
				mPages.destroy();
				mPages = null;
			}
			// The fields wrapper holds this handle, so the next open builds a new one.
			mFields = null;
			ret = nativeDocumentClose(mNativeDoc);
			mNativeDoc = 0;
			mOpenRet = 0;
			mFileName = null;
		}
		return ret == 0;
	}

	public boolean isRendering() {
		return mIsRendering;
	}

	public String getFileName() {
		return mFileName;
	}

	public boolean isValid() {
		// Only a positive handle counts as valid; 0 means closed or never opened.
		return mNativeDoc > 0;
	}

	public SPPages getPages() {
		if (mPages == null) {
			mPages = new SPPages(mNativeDoc);
		}
		return mPages;
	}

	public SPFields getFields() {
		if (mFields == null) {
			mFields = new SPFields(mNativeDoc);
		}
		return mFields;
	}

	public SPRect getPageBounds(int pageIndex, SPBoxEnum e) {
		float bds[] = new float[4];
		SPRect rect;
		// The box is passed by enum ordinal, and bds receives four floats used in order as the
		// SPRect corners. A nonzero result yields an SPRect from its no-argument constructor.
		long ret = nativeDocumentGetPageBounds(mNativeDoc, pageIndex, e.ordinal(), bds);
		if (ret == 0) {
			rect = new SPRect(bds[0], bds[1], bds[2], bds[3]);
		} else {
			rect = new SPRect();
		}
		return rect;
	}

	public long getPageRotate(int pageIndex) {
		return nativeDocumentGetPageRotate(mNativeDoc, pageIndex);
	}

	public synchronized Bitmap renderPageToBitmap(int pageIndex, float dpi, Rect drawrect) {
		Bitmap bitmap = null;
		long ret;
		// The bitmap size comes from this rectangle: left 10, top 20, right 110, bottom 220 gives
		// a 100 by 200 ARGB_8888 bitmap.
		int[] dr = { drawrect.left, drawrect.top, drawrect.right, drawrect.bottom };
		mIsRendering = true;
		try {
			// A zero or negative width or height makes createBitmap throw
			// IllegalArgumentException, which the RuntimeException branch catches, so null is
			// returned.
			bitmap = Bitmap.createBitmap(dr[2] - dr[0], dr[3] - dr[1], Bitmap.Config.ARGB_8888);
			ret = nativeDocumentRenderPageToBitmap(mNativeDoc, pageIndex, dpi, dr, bitmap);
			// On native failure the bitmap is recycled and null returned, so callers must check
			// for null.
			if (ret != 0) {
				Log.e(LOG_TAG, "render error page=" + pageIndex + ",return value=" + ret);
				bitmap.recycle();
				bitmap = null;
				System.gc();
			}
		} catch (RuntimeException rex) {
			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
				System.gc();
			}
			Log.e(LOG_TAG, "renderPageToBitmap RuntimeException = " + rex.getMessage());
		} catch (OutOfMemoryError oe) {
			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
				System.gc();
			}
			Log.e(LOG_TAG, "renderPageToBitmap OutOfMemoryError = " + oe.getMessage());
		}
		mIsRendering = false;
		return bitmap;
	}

	public boolean authenticate(String pwd) {
		// Only a native result of exactly 1 counts as success.
		return nativeDocumentAuthenticate(mNativeDoc, pwd) == 1;
	}

	public boolean isModified() {
		// With no document open it reports unmodified without calling native code.
		if (mNativeDoc == 0) {
			return false;
		}
		return nativeDocumentModified(mNativeDoc) > 0;
	}

	public long save() {
		// -1 means no document is open; otherwise the native status is passed through unchanged.
		return mNativeDoc != 0 ? nativeDocumentSave(mNativeDoc) : -1;
	}

	public long saveAs(String filePath) {
		return (mNativeDoc != 0) ? nativeDocumentSaveAs(mNativeDoc, filePath) : -1;
	}

	/*
	 * Refresh a page after some content in the document has changed. The
	 * cached page object is freed before the native refresh.
	 */
	public long refreshPage(int pageIndex, boolean allContent) {
		// Stays -1 when no document is open.
		long ret = -1;
		if (mNativeDoc != 0) {
			// let's invalidate the cached state of the page
			SPPages pages = getPages();
			SPPage pg = pages.getPage(pageIndex);
			if (pg != null) {
				pg.free();
			}

			ret = nativeDocumentRefreshPage(mNativeDoc, pageIndex, allContent);
		}
		return ret;
	}

	public long insertBlankPage(float width, float height, int rotation, int pos) {
		long ret = nativeDocumentInsertBlankPage(mNativeDoc, width, height, rotation, pos);
		// On success the page list is destroyed, so the next getPages call builds a new list that
		// reflects the insertion.
		if (ret == 0) {
			if (mPages != null) {
				mPages.destroy(); 
				mPages = null;
			}
		}
		return ret;
	}

	public SPBookmark getBookmarks() {
		long outline = nativeDocumentGetBookmarks(mNativeDoc);
		SPBookmark bookmark = null;
		// A zero outline handle means the document has no bookmarks, and null is returned.
		if (outline != 0)
			bookmark = new SPBookmark(outline);
		return bookmark;
	}

	/**
	 * Returns the handle that open keeps in mNativeDoc.
	 */
	public native long nativeDocumentOpen(String fileName);

	public native long nativeDocumentClose(long docHandle);

	public native long nativeDocumentAuthenticate(long docHandle, String pwd);

	/**
	 * drawRect holds left, top, right and bottom, the same rectangle that sized the bitmap.
	 */
	public native long nativeDocumentRenderPageToBitmap(long docHandle, long pageNumber, float dpi, int[] drawRect,
			Bitmap bitmap);

	public native long nativeDocumentModified(long docHandle);

	public native long nativeDocumentSave(long docHandle);

	public native long nativeDocumentSaveAs(long docHandle, String filePath);

	public native long nativeDocumentRefreshPage(long docHandle, long pageIndex, boolean allContent);

	public native long nativeDocumentInsertBlankPage(long docHandle, float width, float height, int rotation, int pos);

	public native long nativeDocumentGetBookmarks(long docHandle);

	public native long nativeDocumentGetPageBounds(long docHandle, long pageno, long boxnum, float[] bds);

	/**
	 * Use native method to verify the password of a certificate file.
	 * 
	 * @param keyFile
	 * @param keyPwd
	 * @return
	 */
	public native String nativeDocumentVerifyPfxPwd(String keyFile, String keyPwd);

	public native String nativeDocumentVerifyPfxBytePwd(byte[] keyBytes, String keyPwd);

	public native long nativeDocumentGetPageRotate(long docHandle, long pageno);
}
