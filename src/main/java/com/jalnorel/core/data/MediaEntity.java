/*
 * Describes one resource in a record's index: its position, name, type code, and byte Start and
 * Length in the ".edf" entry.
 */
package com.jalnorel.core.data;

/**
 * Stores an item in the download
 *
 */
public class MediaEntity {
	public int ID;
	public String Name;
	public String Type;
	public int Start;
	public int Length;
	
	public MediaEntity(int id, String name, String type, int start, int length) {
		ID = id;
		Name = name;
		Type = type;
		Start = start;
		Length = length;
	}

	@Override
	public String toString() {
		return Name;
	}
}
