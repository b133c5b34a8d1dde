/*
 * Lazily creates and caches one SPPage per index in a SparseArray, and caches the document's page
 * count.
 */
package com.sydanor.pdf.core;

import android.util.SparseArray;

public final class SPPages {
	private static final String LOG_TAG = "SPPages";

	private long mNativeDoc;
	private long mPageCount = 0;
	private SparseArray<SPPage> mPages;

	public SPPages(long document) {
		mPages = new SparseArray<SPPage>();
		mNativeDoc = document;
	}

	/**
	 * Frees every cached page and empties the cache; getPage builds new wrappers afterwards.
	 */
	public void destroy() {
		for (int i = 0; i < mPages.size(); i++) {
			SPPage page = mPages.valueAt(i);
			if (page != null) {
				page.free();
			}
		}
		mPages.clear();
	}

	/**
	 * Out-of-range indexes give null, e.g. with 5 pages index 5 does.
	 */
	public SPPage getPage(int page) {
		SPPage p = null;
		if (page >= 0 && page < getCount()) {
			p = mPages.get(page);
			if (p == null) {
				p = new SPPage(mNativeDoc, page);
				mPages.put(page, p);
			}
		}
		return p;
	}

	public long getCount() {
		// A count of 0 is not cached, so native code is asked again on every call.
		if (mPageCount > 0)
			return mPageCount;
		else {
			mPageCount =  nativePagesCount(mNativeDoc);
			return mPageCount;
		}
	}

	public native long nativePagesCount(long document);
}
