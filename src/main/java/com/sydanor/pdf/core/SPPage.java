/*
 * Represents one page of a native document by document handle and index, and opens the native page
 * lazily: most methods call load() first. free releases any text handle before the page handle.
 * Transform methods share one native call per kind, with flag 1 for page to user or device and 0
 * for the reverse. Search state lives on the document handle, so searchNext and searchResultRect
 * continue the last searchFirst made on that document.
 */
package com.sydanor.pdf.core;

public final class SPPage {
	private static final String LOG_TAG = "SPPage";

	private long mNativePage;
	private long mNativeDoc;
	private long mPageIndex;
	private long mPageText;
	private long mPageSheet;

	/**
	 * Nothing is opened here; mNativePage stays 0 until load.
	 */
	public SPPage(long document, long page) {
		mNativeDoc = document;
		mPageIndex = page;
		mNativePage = 0;
	}

	public long getDocumentHandle() {
		return mNativeDoc;
	}

	public int getIndex() {
		return (int) mPageIndex;
	}

	public boolean isValid() {
		return mNativePage != 0;
	}

	/**
	 * Reuses an open page, and retries the native load on each call while it keeps returning 0.
	 */
	public boolean load() {
		if (mNativePage == 0)
			mNativePage = nativePageLoad(mNativeDoc, mPageIndex);
		return mNativePage != 0;
	}

	/**
	 * Returns true only when an open page was freed with native status 0; an unopened page leaves
	 * ret at -1 and gives false.
	 */
	public boolean free() {
		long ret = -1;
		if (mNativePage != 0) {
			freeText();
			ret = nativePageFree(mNativePage);
			mNativePage = 0;
		}
		return (ret == 0);
	}

	/**
	 * Gives an empty SPRect when the page cannot be opened or native code returns a nonzero
	 * status; boxType goes to native code as its ordinal.
	 */
	public SPRect getBounds(SPBoxEnum boxType) {
		SPRect rc;
		load();
		if (mNativePage == 0)
			rc = new SPRect();
		else {

			float[] bds = new float[4];
			long ret = nativePageBounds(mNativePage, boxType.ordinal(), bds);
			if (ret == 0)
				rc = new SPRect(bds[0], bds[1], bds[2], bds[3]);
			else
				rc = new SPRect();
		}
		return rc;
	}

	public float getWidth() {
		// Measures the MEDIA box, one native call each time.
		SPRect rc = getBounds(SPBoxEnum.MEDIA);
		return rc.width();
	}

	public float getHeight() {
		SPRect rc = getBounds(SPBoxEnum.MEDIA);
		return rc.height();
	}

	/**
	 * Returns 0 both for an unopened page and for a page with no rotation.
	 */
	public long getRotation() {
		load();
		return (mNativePage != 0) ? nativePageRotation(mNativePage) : 0;
	}

	public long loadLinks() {
		load();
		return (mNativePage != 0) ? nativePageLoadLinks(mNativePage) : 0;
	}

	/**
	 * Returns null when native code yields no annotation handle.
	 */
	public SPAnnotation loadAnnotation() {
		load();
		long annot = nativePageLoadAnnots(mNativePage);
		return annot != 0 ? new SPAnnotation(annot, this) : null;
	}

	public SPAnnotation addAnnotation(SPAnnotSubtype type) {
		load();
		if (mNativePage != 0) {
			long annot = nativePageAddAnnotation(mNativePage, type.ordinal());
			return (annot != 0) ? new SPAnnotation(annot, this) : null;
		} else
			return null;
	}

	/**
	 * Flag 1 maps page to user space, 0 the reverse; the array goes to native code and the native
	 * status is returned.
	 */
	public long transformPageToUser(float[] rect) {
		load();
		return nativePageTransformUser(mNativePage, 1, rect);
	}

	public long transformUserToPage(float[] rect) {
		load();
		return nativePageTransformUser(mNativePage, 0, rect);
	}

	public long transformPointPageToUser(float[] pt) {
		load();
		return nativePageTransformUserPt(mNativePage, 1, pt);
	}

	public long transformPointUserToPage(float[] pt) {
		load();
		return nativePageTransformUserPt(mNativePage, 0, pt);
	}

	/**
	 * Scale and rotation feed the native device mapping.
	 */
	public long transformPageToDev(float scale, long rotation, float[] pt) {
		load();
		return nativePageTransformDevPt(mNativePage, scale, rotation, 1, pt);
	}

	public long transformDevToPage(float scale, long rotation, float[] pt) {
		load();
		return nativePageTransformDevPt(mNativePage, scale, rotation, 0, pt);
	}

	public SPAnnotation annotationFromPoint(float x, float y) {
		load();
		long annot = nativePageIsOverlapAnnot(mNativePage, x, y);
		return annot != 0 ? new SPAnnotation(annot, this) : null;
	}

	/**
	 * Attaches the field's handle to this page and wraps the resulting annotation with this page
	 * as its owner.
	 */
	public SPAnnotation addField(SPField field) {
		load();
		long annotation = nativePageAddField(mNativePage, field.getHandle());
		return annotation != 0 ? new SPAnnotation(annotation, this) : null;
	}

	public void loadText() {
		load();
		// Skips the native text load when a text handle is already set.
		if (mPageText == 0)
			nativePageLoadText(mNativePage);
	}
	
	/**
	 * Zeroes both text and sheet handles, so a second call does nothing.
	 */
	public void freeText() {
		if (mPageText != 0) {
			nativePageFreeText(mNativePage, mPageText, mPageSheet);
			mPageText = 0;
			mPageSheet = 0;
		}
	}
	
	/**
	 * True when native status is 0; the text handle is passed as it stands after loadText.
	 */
	public boolean searchFirst(String search, boolean matchCase, boolean wholeWord) {
		load();
		loadText();
		return nativePageSearchFirst(mNativeDoc, mPageText, search, matchCase, wholeWord) == 0;
	}

	public boolean searchNext() {
		return nativePageSearchNext(mNativeDoc) == 0;
	}

	/**
	 * Returns null when native code reports a nonzero status.
	 */
	public SPRect searchResultRect() {
		SPRect rc = null;
		float[] bds = new float[4];
		if (nativePageSearchResultRect(mNativeDoc, mNativePage, mPageText, bds) == 0)
			rc = new SPRect(bds[0], bds[1], bds[2], bds[3]);
		return rc;
	}

	public native long nativePageSearchNext(long document);

	public native long nativePageSearchFirst(long document, long pageText, String search, boolean matchCase, boolean wholeWord);

	public native long nativePageSearchResultRect(long document, long page, long pageText, float[] rect);

	public native long nativePageFreeText(long page, long pagetext, long pagesheet);
	
	public native long nativePageLoad(long document, long page);

	public native long nativePageFree(long page);

	public native long nativePageBounds(long page, long type, float[] bounds);

	public native long nativePageRotation(long page);

	public native long nativePageLoadLinks(long page);

	public native long nativePageLoadAnnots(long page);

	public native long nativePageTransformUser(long page, int type, float[] rect);

	public native long nativePageTransformUserPt(long page, int type, float[] pt);

	public native long nativePageTransformDevPt(long page, float scale, long rotation, int type, float[] pt);

	public native long nativePageAddField(long page, long field);

	public native long nativePageAddAnnotation(long page, long type);

	public native long nativePageIsOverlapAnnot(long page, float x, float y);

	public native long nativePageLoadText(long page);

}
