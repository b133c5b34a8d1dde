/*
 * Holds one bookmark row in final package fields; SPTreeListViewAdapter links rows by mId and
 * mParentId, and a parent id no row has makes the row a root.
 */
package com.sydanor.pdf.bookmarkview;

import com.sydanor.pdf.core.SPBookmark;

/**
 * One row of the bookmark tree: its id, its parent's id (0 at the top level), title and bookmark.
 */
public class SPFileBean {
	final int mId;
	final int mParentId;
	final String mLabel;
	final SPBookmark mBookmark;

	public SPFileBean(int id, int parentId, String label, SPBookmark bookmark) {
		mId = id;
		mParentId = parentId;
		mLabel = label;
		mBookmark = bookmark;
	}
}
