package com.jalnorel.core.data;

/**
 * Stores an entry in the data map
 */
public class DataMapEntry {
	private int _file;
	private int _offset;	
	
	/**
	 * file is the number of the .edf entry; offset is a byte position inside it.
	 */
	public DataMapEntry(int file, int offset) {
		_file = file;
		_offset = offset;	
	}
	
	public int getFile() {
		return _file;
	}
	
	public int getOffset() {
		return _offset;
	}
}
