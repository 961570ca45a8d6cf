/*
 * Finds the first media entry whose converted type matches, ignoring case, and returns the entry
 * number places after it, or null if none matches.
 */
package com.jalnorel.core.util;

import com.jalnorel.core.data.DataEntity;
import com.jalnorel.core.data.MediaEntity;

import java.util.Vector;

public class MediaVector extends Vector<MediaEntity>{

	private static final long serialVersionUID = -3879312140692165434L;

	public MediaEntity findByTypeAndNumber(String type, int number){

		for (int i=0; i<this.size(); i++){

			if (DataEntity.convertType(this.get(i).Type).equalsIgnoreCase(type)){
				
				return this.get(i + number);
			}
		}
		
		return null;
	}
}
