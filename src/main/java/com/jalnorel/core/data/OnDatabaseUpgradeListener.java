/*
 * Lets callers save records before a database upgrade and restore them afterwards.
 */
package com.jalnorel.core.data;

import android.database.sqlite.SQLiteDatabase;

public interface OnDatabaseUpgradeListener {
	public void onRecordBackup(SQLiteDatabase db);
	public void onRecordRestore(SQLiteDatabase db);
}
