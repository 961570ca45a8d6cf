/*
 * Extends ListAdapter with choice and collapse modes and with setters for callbacks that report a
 * row by its id and by its index across the whole list.
 */
package com.jalnorel.core.ui.adapters;

import android.widget.ListAdapter;

public interface RootListAdapter extends ListAdapter {
	/**
	 * Combines the tap and checked-change callbacks in one interface.
	 */
	public interface ItemListener {
		public void itemTapped(int id, int index);
		public void itemCheckedChanged(int id, int index, boolean isChecked);
	}

	public interface ItemTapListener {
		public void itemTapped(int id, int index);
	}

	public interface ItemCheckedListener {
		public void itemCheckedChanged(int id, int index, boolean isChecked);
	}

	public interface CursorChangedListener {
		public void cursorChanged();
	}
	
	public interface HeaderTapListener {
		public void headerTapped(int id, int index);
	}

	public void setMultipleChoice(boolean multipleChoice);
	public boolean isMultipleChoice();

	public void setCollapsible(boolean collapsible);
	public boolean isCollapsible();

	void setItemCheckedListener(ItemCheckedListener listener);

	void setItemTapListener(ItemTapListener listener);

	void setCursorChangedListener(CursorChangedListener listener);
	
	void setHeaderTapListener(HeaderTapListener listener);
}
