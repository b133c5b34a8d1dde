/*
 * Backs a two-row menu list whose labels are the "edit" and "delete" strings, looked up by name
 * through SPResource. Each row inflates the sp_sign_menu layout and writes its label into the
 * layout's sign_fn text view.
 */
package com.sydanor.pdf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SPAnnotsAdapter extends BaseAdapter {
	/**
	 * Labels in row order: index 0 holds the edit string and index 1 the delete string. getCount
	 * reports this list's size, so the menu has these two rows.
	 */
	private final List<String> annot_list = new ArrayList<String>();
	private LayoutInflater mInflater;
	private Context mContext;
	
	public SPAnnotsAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		annot_list.add(context.getResources().getString(
				SPResource.getIdByName(mContext, "string", "edit")));
		annot_list.add(context.getResources().getString(
        		SPResource.getIdByName(mContext, "string", "delete")));
	}

	@Override
	public int getCount() {
		return annot_list.size();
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
		// The row is inflated against the parent for its layout params but not attached, because
		// the list attaches the returned view itself.
		if (convertView == null) {
            convertView = mInflater.inflate(SPResource.getIdByName(mContext, "layout", "sp_sign_menu"),
                    parent, false);
        }
		
		if(position == 0){
			TextView title = (TextView) convertView.findViewById(
	        		SPResource.getIdByName(mContext, "id", "sign_fn"));
			title.setText(annot_list.get(position));
		}else if(position == 1){
			TextView title = (TextView) convertView.findViewById(
	        		SPResource.getIdByName(mContext, "id", "sign_fn"));
			title.setText(annot_list.get(position));
		}
		
		return convertView;
	}
	
}
