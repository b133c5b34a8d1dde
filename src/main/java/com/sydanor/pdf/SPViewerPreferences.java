/*
 * Stores the list as one newline-joined string of URIs under a single preference key; addRecent
 * reads it through getRecent, edits it and writes it back.
 */
package com.sydanor.pdf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * The recently opened documents, newest first, kept in the app's preferences.
 */
public class SPViewerPreferences {
	private static final String RECENT = "recent";
	private static final int MAX_RECENT = 20;

	private final SharedPreferences mPreferences;

	public SPViewerPreferences(Context context) {
		mPreferences = context.getSharedPreferences("SPViewerPreferences", Context.MODE_PRIVATE);
	}

	public void addRecent(Uri uri) {
		List<Uri> recent = getRecent();
		// Removing first moves a reopened document to the front instead of listing it twice; past
		// 20 entries the oldest are dropped when written.
		recent.remove(uri);
		recent.add(0, uri);
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < recent.size() && i < MAX_RECENT; i++) {
			text.append(recent.get(i)).append('\n');
		}
		// apply writes to disk in the background, but a getRecent right after already sees the new
		// value.
		mPreferences.edit().putString(RECENT, text.toString()).apply();
	}

	public List<Uri> getRecent() {
		List<Uri> recent = new ArrayList<Uri>();
		// A missing value splits to one empty string, which the check skips, giving an empty list.
		for (String line : mPreferences.getString(RECENT, "").split("\n")) {
			if (!line.isEmpty()) {
				recent.add(Uri.parse(line));
			}
		}
		return recent;
	}
}
