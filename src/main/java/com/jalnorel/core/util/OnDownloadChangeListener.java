/*
 * Callbacks that report how a download ended: success, cancellation or failure.
 */
package com.jalnorel.core.util;

public interface OnDownloadChangeListener {

	void onSuccess();
    void onCancel();
    void onFailure(String message);
}
