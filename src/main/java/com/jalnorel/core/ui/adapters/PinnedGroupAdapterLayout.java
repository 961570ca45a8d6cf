/*
 * Holds the layout ids for one kind of row (normal, multiple choice and collapsed) and the
 * column-to-view mapping used to fill it from a cursor.
 */
package com.jalnorel.core.ui.adapters;

public class PinnedGroupAdapterLayout
{
	/**
	 * From[i] is the cursor column shown in view To[i]. Binding loops over To's length and indexes
	 * From with it, so From needs at least as many entries.
	 */
	String[] From;
	int[] To;
	int ItemLayout;
	int ItemMultiLayout;
	int ItemCollapsedLayout;
	
	public PinnedGroupAdapterLayout(int itemLayout, int itemMultiLayout, String[] from, int[] to)
	{
		this(itemLayout, itemMultiLayout, 0, from, to);
	}
	
	public PinnedGroupAdapterLayout(int itemLayout, int itemMultiLayout, int collapsedLayout, String[] from, int[] to)
	{
		this.ItemLayout = itemLayout;
		this.ItemMultiLayout = itemMultiLayout;
		this.ItemCollapsedLayout = collapsedLayout;
		this.From = from;
		this.To = to;
	}
}
