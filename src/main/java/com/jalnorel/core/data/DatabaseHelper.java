package com.jalnorel.core.data;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helper class for database requests
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private final Context myContext;
	private String _dbPath;
	private String _dbFile;
	private SQLiteDatabase _database;
	private OnDatabaseUpgradeListener upgradeListener;
	private int _version;

	/**
	 * Retrieves the handle to the SQL database
	 */
	public SQLiteDatabase getDatabase() {
		// Lazily reopens the read-write connection if it was closed.
		if (_database == null || !_database.isOpen())
			open();

		return _database;
	}

	/**
	 * Constructor takes and keeps a reference
	 * of the passed context in order to access to
	 * the application assets and resources.
	 * @param context The context of the application
	 * @param DBFileName Name of the physical file of the database
	 * @param DBName Name of the database
	 */
	public DatabaseHelper(Context context, String DBFileName, String DBName, int version) {
		// The helper is only used to create the file; onCreate and onUpgrade do nothing.
		super(context, DBName, null, version);
		myContext = context;
		_dbFile = DBFileName;
		_dbPath = myContext.getDatabasePath(DBName).getPath();
		_version = version;
	}

	public void createDatabase() throws Exception {
		if (!databaseExists()) {
			try {
				// By calling this method, an empty database will be created
				// into the default system path of application. After
				// this, in order to overwrite the database with our own
				// database, we proceed to copy one from assets folder as an InputStream
				// and to copy to the newly created database file as an OutputStream.
				this.getReadableDatabase().close();

				// Copy database from assets folder
				copyDatabase();

				// Open database
				open();

				// Set database version
				_database.setVersion(_version);
			}
			catch (IOException e) {
				throw new Exception("Could not create the application database.");
			}
		}
		else {
			// Open database
			open();

			// Work with a fixed version
			if (this._database.getVersion() < _version)
				upgradeDatabase();
		}
	}

	/**
	 * Check if the DB already exists
	 * @return true if the db already exists, false otherwise
	 */
	private boolean databaseExists() {
		SQLiteDatabase checkDB = null;
		try{
			// Any failure to open counts as not existing, including a corrupt file.
			checkDB = SQLiteDatabase.openDatabase(_dbPath, null, SQLiteDatabase.OPEN_READONLY);
		}
		catch(Exception e){
			//database doesn't exist yet.
		}

		if(checkDB != null){
			checkDB.close();
			return true;
		}
		return false;
	}

	/**
	 * Copy database
	 */
	private void copyDatabase() throws IOException {
		//Open the database file as output and the asset as input
		OutputStream dbOutput = new FileOutputStream(_dbPath);
		InputStream dbInput = myContext.getAssets().open(_dbFile);

		//transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[8192];
		int length;
		// read returns -1 at end of stream, which ends the loop.
		while ((length = dbInput.read(buffer))>0)
			dbOutput.write(buffer, 0, length);

		//Close the streams
		dbInput.close();

		dbOutput.flush();
		dbOutput.close();
	}

	/**
	 * Opens the readable database
	 * @throws SQLException
	 */
	public void open() throws SQLException {
		// Use this connection if possible
		if (_database != null && _database.isOpen())
			return;

		// Opened read-write because the version and restored records are written.
		_database = SQLiteDatabase.openDatabase(_dbPath, null, SQLiteDatabase.OPEN_READWRITE);
	}

	public boolean verifyDexCrc(long crc) {
		// Compares the first column of the first row of Verify; throws if the table is empty.
		Cursor c = getDatabase().rawQuery("SELECT * FROM [Verify]", null);

		c.moveToFirst();
		boolean verified = (c.getLong(0) == crc);

		c.close();

		return verified;
	}

	/**
	 * Called when the application database is upgraded
	 */
	private void upgradeDatabase() throws Exception {
		// Sequence: back up, close, overwrite with the asset, reopen, restore, then set the
		// version.
		try {
			// Open the database
			open();

			if (upgradeListener != null)
				upgradeListener.onRecordBackup(getDatabase());

			// Closed before copying so the file is not overwritten under an open connection.
			close();

			// Copy new database
			copyDatabase();

			// Reopen
			open();

			if (upgradeListener != null)
				upgradeListener.onRecordRestore(getDatabase());

			// Set database version
			_database.setVersion(_version);

			close();
		} catch (IOException e) {
			// On failure the version is not updated, so the upgrade is tried again next time.
			Log.e("DB", e.getMessage(), e);
			throw new Exception("Could not upgrade the application database.");
		}
	}

	public void setOnDatabaseUpgradeListener(OnDatabaseUpgradeListener l) {
		upgradeListener = l;
	}

	@Override
	public void onCreate(SQLiteDatabase db) { }

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }

	@Override
	public synchronized void close() {
		if (_database != null)
			_database.close();

		super.close();
	}

	//Closes the database when finalised
	protected void finalize( ) throws Throwable
	{
		if (_database != null)
			_database.close();

		super.finalize();
	}
}
