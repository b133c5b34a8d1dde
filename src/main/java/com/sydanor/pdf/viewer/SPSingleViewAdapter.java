/*
 * Supplies one SPSingleView per document page to an adapter-driven widget and reports its type as
 * SINGLE. getView reuses a passed-in view or creates one. It then tells that view which page to
 * show, sized to the parent's current width and height.
 */
package com.sydanor.pdf.viewer;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.sydanor.pdf.core.SPDocument;

public class SPSingleViewAdapter extends BaseAdapter implements SPAdapter {

	private Context mContext;
	
	private SPDocument mDocument;
	
	public SPSingleViewAdapter(Context c, SPDocument doc) {
		mContext = c;
		mDocument = doc;
	}

	@Override
	public int getCount() {
		// The document's page count is cast to int for the adapter.
		return (int)mDocument.getPages().getCount();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SPSingleView v = null;
		if(convertView == null) {
			v = new SPSingleView(mContext, mDocument);
		} else {
			// A recycled view re-renders only when its position differs from the page it last
			// showed.
			v = (SPSingleView)convertView;
		}
		Rect rc = new Rect(0, 0, parent.getWidth(), parent.getHeight());
		v.setCurrent(position, rc);		
		return v;
	}

	@Override
	public SPAdapterType getAdapterType() {		
		return SPAdapterType.SINGLE;
	}

}
