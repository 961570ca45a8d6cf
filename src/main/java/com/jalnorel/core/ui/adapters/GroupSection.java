package com.jalnorel.core.ui.adapters;

/**
 * One section of a pinned group list: the group value, the first row of the section (or its
 * ordinal when the adapter uses one index per section), its row count and whether it is
 * collapsed. toString returns the name, which a fast scroller shows for the section.
 */
public class GroupSection
{
	private String name;
	/**
	 * Package-visible so adapters in this package can set the start and count directly.
	 */
	int startIndex;
	/**
	 * 0 until an adapter sets it.
	 */
	int count;
	/**
	 * Only stored here; the adapter decides what a collapsed section shows.
	 */
	private boolean collapsed;

	public GroupSection(String name, int startIndex, boolean collapsed)
	{
		this.name = name;
		this.startIndex = startIndex;
		this.collapsed = collapsed;
	}

	public String getName()
	{
		return name;
	}

	public int getStartIndex()
	{
		return startIndex;
	}

	public int getCount()
	{
		return count;
	}

	public void setCount(int count)
	{
		this.count = count;
	}

	public boolean isCollapsed()
	{
		return collapsed;
	}

	public void setCollapsed(boolean collapsed)
	{
		this.collapsed = collapsed;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
