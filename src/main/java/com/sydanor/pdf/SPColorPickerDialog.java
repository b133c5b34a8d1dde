/*
 * Builds, in onCreate, a four-column grid of coloured buttons from COLORS; a click passes that
 * button's colour to the listener, then dismisses. The initial colour only picks which swatch gets
 * the check mark; a colour outside COLORS marks none.
 */
package com.sydanor.pdf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;

/**
 * Lets the user pick a colour from a palette; the current one is marked. A tap reports the
 * colour and closes the dialog.
 */
public class SPColorPickerDialog extends Dialog {
	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	static final int[] COLORS = { Color.BLACK, Color.DKGRAY, Color.GRAY, Color.WHITE, Color.RED,
			0xFFFF8000, Color.YELLOW, Color.GREEN, 0xFF008000, Color.CYAN, Color.BLUE, 0xFF000080,
			Color.MAGENTA, 0xFF800080, 0xFF804000, 0xFFFF80C0 };

	private final int mInitialColor;
	private final OnColorChangedListener mListener;

	public SPColorPickerDialog(Context context, int initialColor, OnColorChangedListener listener) {
		super(context);
		mInitialColor = initialColor;
		mListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(SPResource.getIdByName(getContext(), "string", "btn_color_picker"));
		GridLayout grid = new GridLayout(getContext());
		grid.setColumnCount(4);
		// 48 dp turned into pixels, e.g. 96 px at density 2.0.
		int size = (int) (48 * getContext().getResources().getDisplayMetrics().density);
		for (final int color : COLORS) {
			Button swatch = new Button(getContext());
			swatch.setBackgroundColor(color);
			swatch.setContentDescription(Integer.toHexString(color));
			if (color == mInitialColor) {
				swatch.setText("✓");
				// A channel sum above 384 counts as light and gets black text, e.g. yellow
				// 255+255+0=510 gives black, blue 255 gives white.
				swatch.setTextColor(Color.red(color) + Color.green(color) + Color.blue(color) > 384
						? Color.BLACK : Color.WHITE);
			}
			swatch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mListener.colorChanged(color);
					dismiss();
				}
			});
			GridLayout.LayoutParams params = new GridLayout.LayoutParams();
			params.width = size;
			params.height = size;
			// Margins are raw pixels, not scaled by density like the size.
			params.setMargins(4, 4, 4, 4);
			grid.addView(swatch, params);
		}
		setContentView(grid);
	}
}
