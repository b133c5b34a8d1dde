/*
 * Supplies two fixed text rows, read from string resources looked up by name through SPResource; a
 * recycled row keeps its inflated sp_sign_menu layout and only swaps the label.
 */
package com.sydanor.pdf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The popup menu over a signed signature field: row 0 verifies the signature, row 1 deletes it.
 */
public class SPSignAdapter extends BaseAdapter {
	private final String[] mRows;
	private final Context mContext;

	public SPSignAdapter(Context context) {
		mContext = context;
		// Callers go by position, so verify must stay first and delete second for the row meanings
		// above to hold.
		mRows = new String[] {
				context.getString(SPResource.getIdByName(context, "string", "sign_v")),
				context.getString(SPResource.getIdByName(context, "string", "sign_d")) };
	}

	@Override
	public int getCount() {
		return mRows.length;
	}

	@Override
	public Object getItem(int position) {
		return mRows[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					SPResource.getIdByName(mContext, "layout", "sp_sign_menu"), parent, false);
		}
		((TextView) convertView.findViewById(SPResource.getIdByName(mContext, "id", "sign_fn")))
				.setText(mRows[position]);
		return convertView;
	}
}
