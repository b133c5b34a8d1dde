package com.sydanor.pdf.core;

/**
 * Structure class. Provides a wrapper to the document bookmark (outline
 * entries).
 */
public final class SPBookmark {
	@SuppressWarnings("unused")
	private final static String LOG_TAG = "SPBookmark";

	/**
	 * Handle owned by native code; this wrapper never frees it.
	 */
	private long mNativeBookmarkHandle;

	/**
	 * Construct a bookmark object from a native bookmark handle.
	 */
	public SPBookmark(long bookmark) {
		mNativeBookmarkHandle = bookmark;
	}

	/**
	 * Get the bookmark (outline) title.
	 * 
	 * @return
	 */
	public String getTitle() {
		return nativeBookmarkGetTitle(mNativeBookmarkHandle);
	}

	/**
	 * Get the first child of the bookmark.
	 * 
	 * @return null if none.
	 */
	public SPBookmark getChild() {
		// 0 from native means no child. Each call returns a new wrapper, so two calls give
		// distinct objects.
		long cb = nativeBookmarkGetChild(mNativeBookmarkHandle);
		SPBookmark child = null;
		if (cb != 0)
			child = new SPBookmark(cb);
		return child;
	}

	/**
	 * Return the next bookmark at this outline level.
	 * 
	 * @return
	 */
	public SPBookmark getNext() {
		// Returns null after the last entry at this level. Walk a tree by taking getChild, then
		// following getNext.
		long nb = nativeBookmarkGetNext(mNativeBookmarkHandle);
		SPBookmark next = null;
		if (nb != 0)
			next = new SPBookmark(nb);
		return next;
	}

	/**
	 * Get the bookmark (outline) destination.
	 * 
	 * @return null if none.
	 */
	public SPDestination getDest() {
		// A native result of 0 means the entry has no destination.
		long dest = nativeBookmarkGetDest(mNativeBookmarkHandle);
		SPDestination action = null;
		if (dest != 0)
			action = new SPDestination(dest);
		return action;
	}

	public native String nativeBookmarkGetTitle(long outlineHandle);

	public native long nativeBookmarkGetChild(long outlineHandle);

	public native long nativeBookmarkGetNext(long outlineHandle);

	public native long nativeBookmarkGetDest(long outlineHandle);
}
