/*
 * Backs a file-browser list: setCurrentDirectory lists one directory through the filter and
 * rebuilds the rows, and getView draws each row with its name and a folder, file or up icon. The
 * current directory is the state both share, so rows always match the last directory set.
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
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The entries of the current directory that the filter accepts, folders first, each sorted by
 * name; below the storage root the first row ("..") goes up a level.
 */
public class SPBrowserAdapter extends BaseAdapter {
	private final Context mContext;
	private final FileFilter mFilter;
	private File mCurrentDirectory;
	private List<File> mFiles = Collections.emptyList();

	public SPBrowserAdapter(Context context, FileFilter filter) {
		mContext = context;
		mFilter = filter;
	}

	/**
	 * Call before the list is shown; until then mFiles is empty and getCount gives 0.
	 */
	public void setCurrentDirectory(File dir) {
		mCurrentDirectory = dir;
		List<File> dirs = new ArrayList<File>();
		List<File> files = new ArrayList<File>();
		// listFiles gives null for a missing or unreadable directory; the list then holds only the
		// up row, if any.
		File[] entries = dir.listFiles(mFilter);
		if (entries != null) {
			// Sorting once before the split keeps both groups in File's path order, since the loop
			// preserves it.
			Arrays.sort(entries);
			for (File f : entries) {
				(f.isDirectory() ? dirs : files).add(f);
			}
		}
		List<File> all = new ArrayList<File>();
		// No up row at the filesystem root (no parent) or at external storage, e.g. a Download
		// folder inside external storage gets the storage directory as row 0.
		if (dir.getParentFile() != null && !dir.equals(android.os.Environment.getExternalStorageDirectory())) {
			all.add(dir.getParentFile());
		}
		all.addAll(dirs);
		all.addAll(files);
		mFiles = all;
		notifyDataSetChanged();
	}

	public File getCurrentDirectory() {
		return mCurrentDirectory;
	}

	@Override
	public int getCount() {
		return mFiles.size();
	}

	@Override
	public File getItem(int position) {
		return mFiles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(
					SPResource.getIdByName(mContext, "layout", "sp_file_browseritem"), parent, false);
		}
		File file = mFiles.get(position);
		// A row is the up row when it equals the current directory's parent, which only row 0 can
		// be.
		boolean up = mCurrentDirectory != null && file.equals(mCurrentDirectory.getParentFile());
		((TextView) view.findViewById(SPResource.getIdByName(mContext, "id", "browserItemText")))
				.setText(up ? ".." : file.getName());
		((ImageView) view.findViewById(SPResource.getIdByName(mContext, "id", "browserItemIcon")))
				.setImageResource(SPResource.getIdByName(mContext, "drawable",
						up ? "a12_uplevel" : file.isDirectory() ? "folder" : "file"));
		return view;
	}
}
