/*
 * Called by SwipeGestureDetector after a swipe flips to the next or previous view.
 */
package com.jalnorel.core.util;

public interface OnViewFlipListener {
	
	void onFlipNext();
	void onFlipPrevious();
}
