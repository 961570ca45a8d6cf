/*
 * Holds one tile's row: view ids in Views and their display strings in Values, matched by index.
 */
package com.jalnorel.core.ui.adapters;

import java.util.ArrayList;

public class ResourceImageItemValueSet {
	public String Group;
	public ArrayList<Integer> Views;
	public ArrayList<String> Values;
	
	public ResourceImageItemValueSet(String group) {
		this.Group = group;
		this.Views = new ArrayList<Integer>();
		this.Values = new ArrayList<String>();
	}
}
