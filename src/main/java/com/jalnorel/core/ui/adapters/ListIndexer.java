/*
 * Extends SectionIndexer with group sections that are rebuilt from a cursor and exposed as a count
 * and as a list.
 */
package com.jalnorel.core.ui.adapters;

import android.database.Cursor;
import android.widget.SectionIndexer;

import java.util.ArrayList;

public interface ListIndexer extends SectionIndexer
{
	public void updateItems(Cursor cursor);
	public int getGroupSectionCount();
	public ArrayList<GroupSection> getGroupSections();
}
