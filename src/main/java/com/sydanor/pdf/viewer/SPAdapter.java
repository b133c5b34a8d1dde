/*
 * Adds one query to Adapter so the viewer can ask how pages are laid out.
 */
package com.sydanor.pdf.viewer;

import android.widget.Adapter;

/**
 * An adapter of document pages that tells how it shows them.
 */
public interface SPAdapter extends Adapter {
	SPAdapterType getAdapterType();
}
