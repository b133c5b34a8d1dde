/*
 * Links one SPFileBean into the tree through a parent reference and a child list, both filled by
 * SPTreeListViewAdapter, plus the expanded flag clicks toggle.
 */
package com.sydanor.pdf.bookmarkview;

import com.sydanor.pdf.core.SPBookmark;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the bookmark tree.
 */
public class SPNode {
	final SPFileBean mBean;
	SPNode mParent;
	final List<SPNode> mChildren = new ArrayList<SPNode>();
	boolean mExpanded;

	SPNode(SPFileBean bean) {
		mBean = bean;
	}

	public SPBookmark getBookmark() {
		return mBean.mBookmark;
	}

	/**
	 * Counted by walking up the parents, e.g. a grandchild of a root gives 2.
	 */
	int getLevel() {
		return mParent == null ? 0 : mParent.getLevel() + 1;
	}

	/** Shown when every ancestor is expanded. */
	boolean isShown() {
		return mParent == null || (mParent.mExpanded && mParent.isShown());
	}
}
