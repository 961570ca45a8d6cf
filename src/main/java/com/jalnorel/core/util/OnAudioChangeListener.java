/*
 * Callbacks for audio playback events, each given the affected item's id.
 */
package com.jalnorel.core.util;

public interface OnAudioChangeListener {

	void onStart(int itemid);
	
	void onPause(int itemid);
	
	void onResume(int itemid);
	
	void onFinish(int itemid);

	void onRepeatChanged(int itemid);
}
