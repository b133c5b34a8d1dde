/*
 * Turns a flat row list into a tree once in the constructor and keeps mVisibleNodes, the subset
 * that subclasses draw; the constructor also takes over the ListView's item clicks. A click flips
 * a parent node's expanded flag and rebuilds the visible list before the listener runs, so the
 * listener sees the new state.
 */
package com.sydanor.pdf.bookmarkview;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows a tree of SPFileBean rows (linked by id and parent id) as list rows: a tap on a node
 * opens or closes its children and is reported to the listener.
 */
public abstract class SPTreeListViewAdapter<T> extends BaseAdapter {
	public interface OnTreeNodeClickListener {
		void onClick(SPNode node, int position);
	}

	protected final Context mContext;
	private final List<SPNode> mAllNodes = new ArrayList<SPNode>();
	protected List<SPNode> mVisibleNodes = new ArrayList<SPNode>();
	private OnTreeNodeClickListener mListener;

	public SPTreeListViewAdapter(ListView tree, Context context, List<T> datas, int defaultExpandLevel) {
		mContext = context;
		Map<Integer, SPNode> byId = new HashMap<Integer, SPNode>();
		for (T data : datas) {
			// Every element must be an SPFileBean or the cast throws ClassCastException; a
			// repeated id leaves the later node in the map.
			SPNode node = new SPNode((SPFileBean) data);
			byId.put(node.mBean.mId, node);
			mAllNodes.add(node);
		}
		for (SPNode node : mAllNodes) {
			// Linking happens in a second pass so a child may come before its parent in the input;
			// an unmatched parent id leaves the node a root.
			SPNode parent = byId.get(node.mBean.mParentId);
			if (parent != null) {
				node.mParent = parent;
				parent.mChildren.add(node);
			}
			// With defaultExpandLevel 1 only roots start expanded, so roots and their children
			// show; 0 shows roots only.
			node.mExpanded = node.getLevel() < defaultExpandLevel;
		}
		refresh();
		tree.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SPNode node = mVisibleNodes.get(position);
				if (!node.mChildren.isEmpty()) {
					node.mExpanded = !node.mExpanded;
					refresh();
				}
				if (mListener != null) {
					mListener.onClick(node, position);
				}
			}
		});
	}

	/**
	 * Visible rows keep the input order, so the data must list each child after its parent and
	 * within its parent's subtree for the rows to read as a tree.
	 */
	private void refresh() {
		List<SPNode> visible = new ArrayList<SPNode>();
		for (SPNode node : mAllNodes) {
			if (node.isShown()) {
				visible.add(node);
			}
		}
		mVisibleNodes = visible;
		notifyDataSetChanged();
	}

	public void setOnTreeNodeClickListener(OnTreeNodeClickListener listener) {
		mListener = listener;
	}

	@Override
	public int getCount() {
		return mVisibleNodes.size();
	}

	@Override
	public Object getItem(int position) {
		return mVisibleNodes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
