/*
 * Holds one group: its name, one value set and one row id for each tile, and the group's checked
 * and collapsed state.
 */
package com.jalnorel.core.ui.adapters;

import java.util.ArrayList;

public class ResourceImageItem {
	public String Group;
	public ArrayList<ResourceImageItemValueSet> ValueSets;
	public ArrayList<Integer> Ids;
	public ArrayList<Boolean> Checked;
	public boolean Collapsed;

	public ResourceImageItem(String group, ArrayList<ResourceImageItemValueSet> valueSets, ArrayList<Integer> ids, boolean collapsed) {
		Group = group;
		ValueSets = valueSets;
		Ids = ids;
		Checked = new ArrayList<Boolean>();
		Collapsed = collapsed;

		// Checked is kept the same length as Ids and starts all false, and the two lists are
		// matched by index.
		for (int i = 0; i < ids.size(); i++)
			Checked.add(false);
	}	
}
