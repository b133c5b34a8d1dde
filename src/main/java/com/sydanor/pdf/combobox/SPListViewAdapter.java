/*
 * Supplies combo-box option rows to a ListView: each row shows an item's string and a radio button
 * checked from that item's selected flag. The caller sets the list first, then select marks one
 * item and refreshes every row. Row views are reused through a ViewHolder stored as the view's
 * tag.
 */
package com.sydanor.pdf.combobox;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sydanor.pdf.sdk.R;

import java.util.List;

public class SPListViewAdapter extends BaseAdapter {

	private Context mContext;
	private SPListValueManager listValueManager;
	private LayoutInflater mInflater;
	private ViewHolder mViewHolder;
	private List<SPListValueManager> mListValueManager;

	public SPListViewAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
	}

	public void setList(List<SPListValueManager> listValueManager) {
		mListValueManager = listValueManager;
	}

	/**
	 * Returns the button of the row most recently bound in getView; before any row is bound the
	 * holder is null.
	 */
	public RadioButton getRadioButton() {
		return mViewHolder.radioBtn;
	}

	/**
	 * 对每一个选项 进行 状态判断（点击或未点击）
	 */
	public void select(int position) {
		// The others are cleared only when the target was not already selected. With B selected
		// among A, B, C, select(2) sets C and clears A and B, while select(1) changes nothing but
		// still refreshes.
		if (!mListValueManager.get(position).isSelected()) {
			mListValueManager.get(position).setSelected(true);
			for (int i = 0; i < mListValueManager.size(); i++) {
				if (i != position) {
					mListValueManager.get(i).setSelected(false);
				}
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mListValueManager.size();
	}

	@Override
	public Object getItem(int position) {
		return mListValueManager.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the row id.
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A row is inflated only when no recycled view is offered; otherwise its stored holder is
		// reused, which avoids repeated view lookups.
		if (convertView == null) {
			mViewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.file_browser, null);
			mViewHolder.radioBtn = (RadioButton) convertView
					.findViewById(R.color.menu_background);
			// Not clickable, so taps reach the list row and its item click listener instead of
			// toggling the button.
			mViewHolder.radioBtn.setClickable(false);
			mViewHolder.textView = (TextView)convertView.findViewById(R.color.seek_progress);
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}
		listValueManager = (SPListValueManager) getItem(position);
		mViewHolder.radioBtn.setChecked(listValueManager.isSelected());
		mViewHolder.textView.setText(listValueManager.getListValue());
		return convertView;
	}

	class ViewHolder {
		private RadioButton radioBtn;
		private TextView textView;
	}

}
