/*
 * Draws each node of the base adapter's visible list as a row, reusing a recycled layout; tree
 * building, visibility and clicks all stay in SPTreeListViewAdapter, and this class only reads a
 * node's children, expanded flag, label and depth.
 */
package com.sydanor.pdf.bookmarkview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sydanor.pdf.SPResource;
import com.sydanor.pdf.viewer.SPView;

import java.util.List;

/**
 * Bookmark rows (layout sp_bookmark_item): indented by depth, with an open or closed icon on
 * nodes that have children.
 */
public class SPSimpleTreeAdapter<T> extends SPTreeListViewAdapter<T> {
	public SPSimpleTreeAdapter(ListView tree, Context context, List<T> datas, int defaultExpandLevel, SPView view) {
		super(tree, context, datas, defaultExpandLevel);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					SPResource.getIdByName(mContext, "layout", "sp_bookmark_item"), parent, false);
		}
		SPNode node = mVisibleNodes.get(position);
		ImageView icon = (ImageView) convertView.findViewById(
				SPResource.getIdByName(mContext, "id", "id_treenode_icon"));
		// INVISIBLE rather than GONE keeps the icon's space, so leaf labels line up with labels of
		// nodes that have an icon.
		if (node.mChildren.isEmpty()) {
			icon.setVisibility(View.INVISIBLE);
		} else {
			icon.setVisibility(View.VISIBLE);
			// tree_ec goes on an expanded node, tree_ex on a collapsed one.
			icon.setImageResource(SPResource.getIdByName(mContext, "drawable", node.mExpanded ? "tree_ec" : "tree_ex"));
		}
		((TextView) convertView.findViewById(SPResource.getIdByName(mContext, "id", "id_treenode_label")))
				.setText(node.mBean.mLabel);
		// 30 pixels of indent per level, e.g. level 2 starts at 60; set on every bind because a
		// recycled view keeps the last row's padding.
		convertView.setPadding(node.getLevel() * 30, 3, 3, 3);
		return convertView;
	}
}
