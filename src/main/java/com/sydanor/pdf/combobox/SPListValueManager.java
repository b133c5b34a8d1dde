/*
 * Holds one combo-box option string, together with the selected flag that the list adapter reads
 * to check its radio button.
 */
package com.sydanor.pdf.combobox;

public class SPListValueManager {

	private boolean isSelected = false;
	private String mListValue;

	public String getListValue() {
		return mListValue;
	}

	public void setListValue(String listValue) {
		this.mListValue = listValue;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
}
