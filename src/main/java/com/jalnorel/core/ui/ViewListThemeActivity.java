/*
 * Abstract theme activity whose subclasses must supply loadListView to fill their list.
 */
package com.jalnorel.core.ui;

public abstract class ViewListThemeActivity extends ThemeActivity {

	public abstract void loadListView();
	
}
