/*
 * Pairs a resource name with an integer size; both are set in the constructor and only read
 * afterwards.
 */
package com.jalnorel.core.data;

public class ResourceRecord {
	private String _name;
	private int _size;
	
	public ResourceRecord(String name, int size) {
		_name = name;
		_size = size;
	}
	
	public String getName() { return _name; }
	public int getSize() { return _size; }
}
