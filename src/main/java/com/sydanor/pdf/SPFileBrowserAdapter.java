/*
 * Binds a list of File objects to file_browser_item rows showing an icon, name, modification date
 * and human-readable size. Views are reused through a ViewHolder kept in each row's tag. The date
 * and size are recomputed on every bind from lastModified and length. The list should be grouped
 * by directory so that each folder's header appears once.
 */
package com.sydanor.pdf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * Each row shows a directory header when its parent differs from the row just above it in the list.
 */
public class SPFileBrowserAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	/**
	 * Kept as given rather than copied, so later changes to the caller's list appear after
	 * notifyDataSetChanged.
	 */
	private List<File> mPdfFiles;
	private Context mContext;
	/**
	 * Parent of the row above the one being bound. It is empty for the first row, which always
	 * shows its header.
	 */
	private String mFileRoot = "";

	public SPFileBrowserAdapter(Context context, List<File> files) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mPdfFiles = files;
	}

	@Override
	public int getCount() {
		return mPdfFiles.size();
	}

	@Override
	public Object getItem(int position) {
		return mPdfFiles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			// Inflated with a null parent, so layout params declared on the item's root are not
			// applied.
			convertView = mInflater.inflate(SPResource.getIdByName(mContext,
					"layout", "file_browser_item"), null);
			holder.pdfIcon = (ImageView) convertView.findViewById(SPResource
					.getIdByName(mContext, "id", "pdf_icon"));
			holder.pdfRoot = (TextView) convertView.findViewById(SPResource
					.getIdByName(mContext, "id", "file_root"));
			holder.pdfName = (TextView) convertView.findViewById(SPResource
					.getIdByName(mContext, "id", "pdf_name"));
			holder.pdfTime = (TextView) convertView.findViewById(SPResource
					.getIdByName(mContext, "id", "pdf_create_time"));
			holder.pdfSize = (TextView) convertView.findViewById(SPResource
					.getIdByName(mContext, "id", "pdf_size"));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The header follows list position, not binding order, so rows bound in any order while
		// scrolling show the same headers.
		mFileRoot = position > 0 ? mPdfFiles.get(position - 1).getParent() : "";
		// Example: rows /a/x.pdf, /a/y.pdf, /b/z.pdf show headers on rows 0 and 2 only. Row 0
		// compares against "", and row 2's parent /b differs from /a.
		if (mPdfFiles.get(position).getParent().equals(mFileRoot)) {
			holder.pdfRoot.setVisibility(View.GONE);
		} else {
			holder.pdfRoot.setVisibility(View.VISIBLE);
			holder.pdfRoot.setText(mPdfFiles.get(position).getParent());
		}

		holder.pdfIcon.setImageResource(SPResource.getIdByName(mContext,
				"drawable", "file"));
		holder.pdfName.setText(mPdfFiles.get(position).getName());
		holder.pdfTime.setText(getFileTime(mPdfFiles.get(position)));
		holder.pdfSize.setText(getFileSize(mPdfFiles.get(position)));
		return convertView;
	}

	private class ViewHolder {
		public ImageView pdfIcon;
		public TextView pdfRoot;
		public TextView pdfName;
		public TextView pdfTime;
		public TextView pdfSize;
	}

	private String getFileTime(File file) {
		Calendar cal;
		SimpleDateFormat formatter;
		long fileTime = 0;
		cal = Calendar.getInstance();
		fileTime = file.lastModified();
		// Date only, in the default time zone: any two modification times on the same local day
		// give the same text.
		formatter = new SimpleDateFormat("yyyy-MM-dd");
		cal.setTimeInMillis(fileTime);
		return formatter.format(cal.getTime());

	}

	private String getFileSize(File file) {
		// Binary units: K is 1024 bytes and M is 1048576 bytes.
		long K = 1024;
		long M = K * K;
		long G = M * K;
		long s = file.length();

		String format;
		String size;
		if (s >= G) {
			format = "%.1f GB";
			size = String.format(format, s / (float) G);
		} else if (s >= M) {
			float f = s / (float) M;
			// One decimal place is kept up to 100 units. Example: 1.5 MB shows "1.5 MB", while
			// 157286400 bytes is 150.0 MB and shows "150 MB". Float formatting follows the default
			// locale's decimal separator.
			format = f > 100 ? "%.0f MB" : "%.1f MB";
			size = String.format(format, f);
		} else if (s >= K) {
			float f = s / (float) K;
			format = f > 100 ? "%.0f KB" : "%.1f KB";
			size = String.format(format, f);
		} else {
			// Below 1024 bytes the exact count is shown, for example "1023 B".
			format = "%d B";
			size = String.format(format, s);
		}
		return size;
	}
}
