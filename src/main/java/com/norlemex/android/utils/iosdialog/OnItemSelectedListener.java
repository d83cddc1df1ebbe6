/*
 * Callback interface that receives a selected item as a string.
 */
package com.norlemex.android.utils.iosdialog;

public interface OnItemSelectedListener {
	void getSelectedItem(String item);
}
