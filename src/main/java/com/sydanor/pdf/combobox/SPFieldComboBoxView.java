/*
 * Shows the options of a PDF combo-box field in a centered popup list and writes the chosen option
 * back into the field. The constructor records the field's current value and calls initialize.
 * initialize copies the field's option strings into SPListValueManager items, marks the item
 * matching the current value as selected through SPListViewAdapter, and opens the popup at once.
 * Tapping a different option sets the field value, refreshes the current page in both the document
 * and the page view, and stores the value in shared preferences. Tapping any row dismisses the
 * popup, and dismissal refreshes the page again and clears the dim background.
 */
package com.sydanor.pdf.combobox;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.core.SPField;
import com.sydanor.pdf.sdk.R;
import com.sydanor.pdf.viewer.SPView;

import java.util.ArrayList;
import java.util.List;

public class SPFieldComboBoxView extends ViewGroup {

	/**
	 * LOG
	 */
	@SuppressWarnings("unused")
	private final static String LOG_TAG = "SPComboBoxView";

	private ListView mListView;
	private String[] mData;
	private int mIndex = -1;
	private SPListViewAdapter mListViewAdapter;
	/**
	 * Parallel to mData: element i wraps mData[i], and list holds the same objects in the same
	 * order, so adapter positions index this array directly.
	 */
	private SPListValueManager[] mListValueManager;
	private List<SPListValueManager> list;
	private SharedPreferences mSharedPreferences;
	private SharedPreferences.Editor mEditor;
	private PopupWindow mPopupWindow;
	private SPView mPageView;
	private SPDocument mDoc;
	private View mPopupView;
	private SPField mField;
	/**
	 * The field value when this view was built; the click handler compares against it rather than
	 * against the field's latest value.
	 */
	private String mLastFieldValue;
	private Context mContext;

	public SPFieldComboBoxView(Context context, SPView pageView,
			SPDocument doc, SPField field) {
		super(context);

		mContext = context;
		mPageView = pageView;
		mDoc = doc;
		mField = field;

		mLastFieldValue = mField.getValue();

		// initialize also shows the popup, so creating this view is enough to display the option
		// list.
		initialize();
	}

	@SuppressLint("InflateParams")
	private void initialize() {
		mSharedPreferences = mContext.getSharedPreferences("SPComboBoxView",
				Context.MODE_PRIVATE);
		mEditor = mSharedPreferences.edit();
		setData(mField.getComboxContent());
		list = new ArrayList<SPListValueManager>();
		mListValueManager = new SPListValueManager[mData.length];
		for (int i = 0; i < mData.length; i++) {
			mListValueManager[i] = new SPListValueManager();
			mListValueManager[i].setListValue(mData[i]);
			list.add(mListValueManager[i]);
		}
		// Index of the option equal to the current value, or 0 when none matches.
		mIndex = getFieldOptIndex(mField.getValue());

		mEditor.putInt("SelectID", mIndex);
		mEditor.commit();

		mListViewAdapter = new SPListViewAdapter(mContext);
		mPopupView = LayoutInflater.from(mContext)
				.inflate(R.layout.file_browser_item, null);
		mListView = (ListView) mPopupView.findViewById(com.ralralia.android.aj.aqyver.R.color.start_bg_color);
		mListViewAdapter.setList(list);
		mListView.setAdapter(mListViewAdapter);
		mListViewAdapter.notifyDataSetChanged();

		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		/**
		 * 设置每个item的点击事件
		 */
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				// With no document nothing is written, but the popup is still dismissed below.
				if (mDoc != null) {
					// Choosing the option equal to mLastFieldValue changes nothing; with value
					// "B", tapping "B" only closes the popup.
					if (mLastFieldValue
							.compareTo(mListValueManager[position]
									.getListValue()) != 0) {
						mField.setValue(mListValueManager[position]
								.getListValue());
						// The document refresh frees the cached page and refreshes it natively,
						// then the page view redraws the same page.
						mDoc.refreshPage(mPageView.getCurrentPage(), false);
						mPageView.refresh(mPageView.getCurrentPage());
						mEditor.putString("ListOptValue",
								mListValueManager[position].getListValue());
						mEditor.commit();
					}
				}
				mListViewAdapter.notifyDataSetChanged();
				mPopupWindow.dismiss();
				mPopupWindow = null;
			}
		});

		mIndex = mSharedPreferences.getInt("SelectId", mIndex);
		// Checks the matching row's radio button and clears the others before the popup is shown.
		mListViewAdapter.select(mIndex);

		if (mPopupWindow == null) {
			mPopupWindow = new PopupWindow(mPopupView,
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
			// Dims this view with semi-transparent black while the popup is open; onDismiss sets
			// it back to fully transparent.
			setBackgroundColor(Color.argb(100, 0, 0, 0));
			// On older Android releases a popup needs a non-null background to react to touches
			// outside it.
			mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
			mPopupWindow.update();
			mPopupWindow.setTouchable(true);
			mPopupWindow.setOutsideTouchable(true);
			mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					setBackgroundColor(Color.argb(0, 0, 0, 0));
					mDoc.refreshPage(mPageView.getCurrentPage(), false);
					mPageView.refresh(mPageView.getCurrentPage());
				}
			});
			mPopupWindow
					.showAtLocation(SPFieldComboBoxView.this, Gravity.CENTER, 0,
							0);
		} else if (mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
		} else {
			mPopupWindow
					.showAtLocation(SPFieldComboBoxView.this, Gravity.CENTER, 0,
							0);
		}
	}

	/**
	 * Linear scan that returns the last index whose string equals value, or 0 when nothing
	 * matches, so an unmatched value selects the first option; data {"A","B","B"} with value "B"
	 * gives 2.
	 */
	private int getFieldOptIndex(String value) {
		int index = 0;
		for (int i = 0; i < mData.length; i++) {
			if (mData[i].compareTo(value) == 0) {
				index = i;
			}
		}
		return index;
	}

	/**
	 * Null or empty content is ignored, and mData keeps its previous value.
	 */
	private void setData(String[] data) {
		if (data != null && data.length > 0) {
			mData = data;
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int childCount = getChildCount();
		View v;

		for (int i = 0; i < childCount; i++) {
			v = getChildAt(i);
			v.setVisibility(VISIBLE);
			v.layout(0, 0, getWidth(), getHeight());
		}
	}

	@SuppressLint("WrongCall")
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int childCount = getChildCount();
		View v;
		for (int i = 0; i < childCount; i++) {
			v = getChildAt(i);
			v.measure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
