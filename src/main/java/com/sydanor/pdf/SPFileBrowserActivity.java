/*
 * Recursively scans mounted external storage for files whose extension is exactly "pdf" and lists
 * them with SPFileBrowserAdapter. The scan runs in FileAsyncTask's background step, appending to
 * mPdfFiles. onPostExecute then, on the UI thread, installs the adapter and a click listener, or
 * shows a toast when nothing was found. Tapping a row opens that file in SPReaderViewActivity.
 */
package com.sydanor.pdf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SPFileBrowserActivity extends Activity {

	private List<File> mPdfFiles;
	private ListView mListView;
	private SPFileBrowserAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(SPResource.getIdByName(getApplicationContext(),
				"layout", "file_browser"));
		mListView = (ListView) findViewById(SPResource.getIdByName(
				getApplicationContext(), "id", "list_view"));
		mPdfFiles = new ArrayList<File>();
		// mPdfFiles is created before the task starts because the background scan appends to it.
		new FileAsyncTask().execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * A directory's own PDFs are added before its subdirectories are searched, so each directory's
	 * files sit together in the list. The adapter's per-directory headers depend on that grouping.
	 */
	private void searchFiles(File file) {
		File[] files = file.listFiles();
		// unreadable directories return null
		if (files == null)
			return;
		for (File f : files) {
			if (!f.isDirectory()) {
				// The extension is the text after the last dot in the full path. "/sdcard/a.pdf"
				// gives "pdf", while "a.PDF" gives "PDF" and is skipped. With no dot, lastIndexOf
				// returns -1 and the whole path is compared.
				String name = f.getPath()
						.substring(
								f.getPath().lastIndexOf(".") + 1,
								f.getPath().length());
				if (name.equals("pdf"))
					mPdfFiles.add(f);
			}
		}
		for (File f : files) {
			if (f.isDirectory()) {
				// Skips any directory whose path contains "/.", such as /sdcard/.cache, and with
				// it everything below that directory.
				int indexOfDot = f.getPath().indexOf("/.");
				if (indexOfDot == -1) {
					searchFiles(f);
				}
			}
		}
	}

	private class FileThread extends Thread {

		@Override
		public void run() {
			super.run();
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				File baseDir = Environment.getExternalStorageDirectory();
				searchFiles(baseDir);
			}
			if (mPdfFiles.size() != 0) {
				mAdapter = new SPFileBrowserAdapter(SPFileBrowserActivity.this,
						mPdfFiles);
				mListView.setAdapter(mAdapter);
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	private class FileAsyncTask extends AsyncTask<Integer, Integer, String> {

		@Override
		protected String doInBackground(Integer... params) {
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				File baseDir = Environment.getExternalStorageDirectory();
				searchFiles(baseDir);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Runs on the UI thread after doInBackground returns, so the list is read here only
			// once the scan has finished.
			if (mPdfFiles.size() == 0) {
				Toast.makeText(SPFileBrowserActivity.this, "没有找到PDF文件",
						Toast.LENGTH_LONG).show();
			} else {
				mAdapter = new SPFileBrowserAdapter(SPFileBrowserActivity.this,
						mPdfFiles);
				mListView.setAdapter(mAdapter);
				mListView
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView< ? > parent,
									View view, int position, long id) {
								// getItem returns the File at this position in the scanned list.
								File entry = (File) ( (SPFileBrowserAdapter) parent
										.getAdapter() ).getItem(position);
								showDocument(Uri.fromFile(entry));
							}
						});
			}
		}
	}

	protected void showDocument(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setClass(SPFileBrowserActivity.this, SPReaderViewActivity.class);
        startActivity(intent);
    }

}
