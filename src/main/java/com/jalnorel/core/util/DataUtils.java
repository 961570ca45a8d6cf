/*
 * Static helpers around one shared DatabaseHelper, which getGlobalDatabaseHelper creates on first
 * use and every query here goes through. The Languages and Locations tables are each read once
 * into a Hashtable, and saved preferences then pick which record to return. The MyList table
 * joined with Master is written to CSV in a current, an older and an eBird layout. CSV files are
 * read back by their header width, and the rows replace the whole MyList table in one transaction.
 * The caches, resource path, data map and helper are static fields, so every caller in the process
 * shares them.
 */
package com.jalnorel.core.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;

import com.google.android.vending.expansion.downloader.Helpers;
import com.jalnorel.core.R;
import com.jalnorel.core.data.DataMap;
import com.jalnorel.core.data.DatabaseHelper;
import com.jalnorel.core.data.LanguageRecord;
import com.jalnorel.core.data.ListRecord;
import com.jalnorel.core.data.LocationRecord;
import com.jalnorel.core.data.PreferenceHelper;
import com.opencsv.CSVReader;
import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * Defines all data utility methods
 */
public class DataUtils
{
    /**
     * Keyed by the Language column and filled by cacheLanguageMap. It stays null until the first
     * lookup, and once created it is never rebuilt.
     */
    private static Hashtable<String, LanguageRecord> LanguageMap;

    /**
     * Keyed by the _id column read as a string, so it can be looked up directly with the string
     * stored under MY_LOCATION.
     */
    private static Hashtable<String, LocationRecord> LocationMap;

    /**
     * Stays null when the DataMap constructor throws, so the next getDataMap call tries again.
     */
    private static DataMap dataMap;

    /**
     * Either the expansion file path built by initialiseResourceLocation or a path passed to
     * setResourceLocation. Null until one of them runs.
     */
    private static String ResourceLocation;

    /**
     * Created by the first getGlobalDatabaseHelper call and reused for every query after that.
     */
    private static DatabaseHelper GlobalDatabaseHelper;

    /**
     * Returns language record for the preferred language
     * @param context The current application context
     * @return The language record
     */
    public static LanguageRecord getLanguageRecord(Context context)
    {
        // Any exception while caching or looking up ends in a null result instead of propagating
        // to the caller.
        try
        {
            // Initialise cache
            if(LanguageMap == null)
                cacheLanguageMap(context);
            // cacheLanguageMap assigns an empty table before it queries, so a table with no rows,
            // or a query that failed, leaves an empty map that the null check above never refills.
            if(LanguageMap == null || LanguageMap.size() == 0)
                return null;

            // Start with first record
            String key = LanguageMap.keys().nextElement();

            // Get my language preference
            if(PreferenceHelper.getPreferences(context).contains(GlobalCodes.MY_LANGUAGE))
            {
                try
                {
                    // contains() has already confirmed the key. The fallback only applies if
                    // getString throws, for example when a non-string value sits under that key;
                    // then the first enumerated key is used.
                    key = PreferenceHelper.getPreferences(context).getString(GlobalCodes.MY_LANGUAGE, key);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                // Null when the saved code matches no Languages row.
                return LanguageMap.get(key);
            }

            // With no language saved this returns null; getDefaultLanguageRecord is the method
            // that falls back to a record.
            return null;
        }
        catch (Exception ignored)
        {
            return null;
        }
    }

    /**
     * Returns first language record in language map
     * @param context The current application context
     * @return The language record
     */
    public static LanguageRecord getDefaultLanguageRecord(Context context)
    {
        // Same lazy caching and null-on-exception rule as getLanguageRecord.
        try
        {
            // Initialise cache
            if(LanguageMap == null)
                cacheLanguageMap(context);
            if(LanguageMap == null || LanguageMap.size() == 0)
                return null;

            // Return first record
            String key = LanguageMap.keys().nextElement();
            // Hashtable enumeration order depends on hashing, so the "first" record is not
            // guaranteed to be the one with the lowest _id despite the query's ORDER BY.
            return LanguageMap.get(key);
        }
        catch (Exception ignored)
        {
            return null;
        }
    }

    /**
     * Cache a map containing all language records
     * @param context The current application context
     */
    private static void cacheLanguageMap(Context context)
    {
        // Initialise cache
        LanguageMap = new Hashtable<>();

        // Get database
        Cursor cursor = getGlobalDatabaseHelper(context).getDatabase().rawQuery("" +
                "SELECT Language, Name, ScientificName, TaxonomicFamily, AlphabeticFamily " +
                "FROM Languages " +
                "ORDER BY _id ASC", null);

        // Cache all records
        if(cursor != null && cursor.getCount() > 0)
        {
            // Rows are only read when the count is positive; the cursor is closed either way.
            cursor.moveToFirst();
            // Each row is keyed by column 0, so two rows with the same Language value leave only
            // the later one in the map.
            while(!cursor.isAfterLast())
            {
                LanguageMap.put(cursor.getString(0), new LanguageRecord(
                        cursor.getString(0),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getString(4)
                ));
                // Advancing past the last row ends the isAfterLast loop.
                cursor.moveToNext();
            }
        }
        // Closed whether or not any rows were read.
        if(cursor != null)
            cursor.close();
    }

    /**
     * Returns location record for the preferred location
     * @param context The current application context
     * @return The location record
     */
    public static LocationRecord getLocationRecord(Context context)
    {
        // Initialise cache
        if(LocationMap == null)
            cacheLocationMap(context);
        // An empty location table yields null before the preference is consulted.
        if(LocationMap == null || LocationMap.size() == 0)
            return null;

        // With nothing saved, the key "0" is used; it finds a record only if a Locations row has
        // _id 0.
        String key = PreferenceHelper.getPreferences(context).getString(GlobalCodes.MY_LOCATION, "0");
        return LocationMap.get(key);
    }

    /**
     * Cache a map containing all location records
     * @param context The current application context
     */
    private static void cacheLocationMap(Context context)
    {
        // Exceptions are swallowed, so LocationMap keeps whatever rows were added before the
        // failure.
        try
        {
            // Initialise cache
            LocationMap = new Hashtable<>();

            // Get database
            Cursor cursor = getGlobalDatabaseHelper(context).getDatabase()
                    .rawQuery("SELECT _id, Code, Name FROM Locations ORDER BY Name", null);

            // Cache all records
            if(cursor != null && cursor.getCount() > 0)
            {
                // The count check above guarantees at least one row here.
                cursor.moveToFirst();
                while(!cursor.isAfterLast())
                {
                    // The same column 0 serves as the string key and, through getInt, as the
                    // record's numeric id.
                    LocationMap.put(cursor.getString(0), new LocationRecord(
                            cursor.getInt(0),
                            cursor.getString(1),
                            cursor.getString(2)
                    ));
                    cursor.moveToNext();
                }
            }
            if(cursor != null)
                cursor.close();
        }
        catch(Exception ignored) { }
    }

    /**
     * Returns data map object
     * @param context The current application context
     * @return The data map object
     */
    public static DataMap getDataMap(Context context)
    {
        // Lazily constructed on first request.
        if(dataMap == null)
        {
            // Initialise data map
            try
            {
                dataMap = new DataMap(context);
            }
            catch (Exception ex)
            {
                // The failure is only printed; the field stays null.
                ex.printStackTrace();
            }
        }

        // May be null if construction failed.
        return dataMap;
    }

    /**
     * Initialises resource location on device
     * @param context The current application context
     */
    public static void initialiseResourceLocation(Context context) throws Exception
    {
        // Build path
        int fileVersion = Integer.valueOf(context.getString(R.string.download_version));
        // Joins the downloader's save directory, a separator and the main expansion file name for
        // the version in download_version. A non-numeric version string throws
        // NumberFormatException to the caller.
        ResourceLocation = Helpers.getSaveFilePath(context) + File.separator +
                Helpers.getExpansionAPKFileName(context, true, fileVersion);
    }

    /**
     * Returns resource location on device
     * @param context The current application context
     * @return Resource location on device
     */
    public static String getResourceLocation(Context context) throws Exception
    {
        // Built from the expansion file only when no path has been set yet.
        if(ResourceLocation == null)
            initialiseResourceLocation(context);

        return ResourceLocation;
    }

    /**
     * Sets resource location on device
     * @param context The current application context
     * @param resourceLocation The resource location on device
     */
    public static void setResourceLocation(Context context, String resourceLocation, boolean createDirectory)
    {
        // Make sure location exists
        File file = new File(resourceLocation);
        // Directories, including missing parents, are created only when the caller asks and the
        // path does not exist yet.
        if(file.exists() == false && createDirectory)
            file.mkdirs();

        // Save location
        ResourceLocation = resourceLocation;

        // Save preference
        SharedPreferences.Editor prefsEditor = PreferenceHelper.getPreferences(context).edit();
        prefsEditor.putString("ResourceLocation", ResourceLocation);
        // commit writes synchronously and returns a success flag, which is not checked here.
        prefsEditor.commit();
    }

    /**
     * Returns root location on device
     * @param context The current application context
     * @return Root location on device
     */
    public static String getRootLocation(Context context)
    {
        // Null when setRootLocation has never been called.
        return PreferenceHelper.getPreferences(context).getString("RootLocation", null);
    }

    /**
     * Sets root location on device
     * @param context The current application context
     * @param rootLocation The root location on device
     */
    public static void setRootLocation(Context context, String rootLocation)
    {
        // Save preference
        SharedPreferences.Editor prefsEditor = PreferenceHelper.getPreferences(context).edit();
        prefsEditor.putString("RootLocation", rootLocation);
        // Synchronous write under the "RootLocation" key read by getRootLocation.
        prefsEditor.commit();
    }

    /**
     * Deinitialises the global database helper
     */
    public static void deinitialiseGlobalDataHelper()
    {
        // Does nothing when no helper has been created yet.
        if(GlobalDatabaseHelper != null)
            GlobalDatabaseHelper.close();
    }

    /**
     * Returns global database helper
     * @param context The current application context
     * @return Global database helper
     */
    public static DatabaseHelper getGlobalDatabaseHelper(Context context)
    {
        // Database names and version come from string resources; a non-numeric version throws
        // NumberFormatException.
        if(GlobalDatabaseHelper == null)
            GlobalDatabaseHelper = new DatabaseHelper(
                    context,
                    context.getString(R.string.raw_database_name),
                    context.getString(R.string.database_name),
                    Integer.valueOf(context.getString(R.string.database_version))
            );

        return GlobalDatabaseHelper;
    }

    /**
     * Writes a 10-column file, a header row and then one row per MyList entry ordered by common
     * name. Any exception, including a missing column, falls back to exportMyListOldFormat, which
     * rewrites the same file.
     */
    public static boolean exportMyList(Context context, String fileName)
    {
        try
        {
            File file = new File(fileName);
            CSVWriter csvWriter = new CSVWriter(new FileWriter(file));

            // Build query
            Cursor cursor = getGlobalDatabaseHelper(context).getDatabase()
                    .rawQuery("SELECT m.Entity, b.CommonName, b.ScientificName, m.Location, " +
                            "m.Region, m.Latitude, m.Longitude, m.Date, m.Time, m.Comments " +
                            "FROM MyList m " +
                            "INNER JOIN Master b ON m.Entity = b._id " +
                            "ORDER BY b.CommonName", null);

            // Add rows
            cursor.moveToFirst();
            // These 10 header names give the width that getMyListImport recognises as its third
            // layout.
            csvWriter.writeNext(new String[] {"Id", "Common Name", "Scientific Name",
                    "Location", "Region", "Latitude", "Longitude", "Date", "Time", "Comments"});
            while(!cursor.isAfterLast())
            {
                // The Id is written through getInt and the coordinates through getFloat, so a
                // stored latitude of 51.5 is written as "51.5".
                csvWriter.writeNext(new String[] {
                        String.valueOf(cursor.getInt(0)), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getString(4), String.valueOf(cursor.getFloat(5)),
                        String.valueOf(cursor.getFloat(6)), cursor.getString(7), cursor.getString(8),
                        cursor.getString(9)
                });
                cursor.moveToNext();
            }

            // Tidy up
            cursor.close();
            csvWriter.close();
        }
        catch(Exception ex)
        {
            // Try the old format
            return exportMyListOldFormat(context, fileName);
        }

        // True only when every row and the close completed without an exception.
        return true;
    }

    /**
     * Reads only five columns but writes 9-column rows. Region is blank, coordinates are "0.0" and
     * time is "00:00", so the file matches the 9-column import layout.
     */
    public static boolean exportMyListOldFormat(Context context, String fileName)
    {
        try
        {
            File file = new File(fileName);
            CSVWriter csvWriter = new CSVWriter(new FileWriter(file));

            // Build query
            Cursor cursor = getGlobalDatabaseHelper(context).getDatabase()
                    .rawQuery("SELECT m.Entity, b.CommonName, m.Location, m.Date, m.Comments " +
                            "FROM MyList m " +
                            "INNER JOIN Master b ON m.Entity = b._id " +
                            "ORDER BY b.CommonName", null);

            // Add rows
            cursor.moveToFirst();
            // There is no Scientific Name column, so the header width is 9.
            csvWriter.writeNext(new String[] {"Id", "Common Name",
                    "Location", "Region", "Latitude", "Longitude", "Date", "Time", "Comments"});
            while(!cursor.isAfterLast())
            {
                // Pads each row to match the 9-entry header, in the order of that header.
                csvWriter.writeNext(new String[] {
                        String.valueOf(cursor.getInt(0)), cursor.getString(1),
                        cursor.getString(2), "",
                        "0.0", "0.0", cursor.getString(3),
                        "00:00", cursor.getString(4)
                });
                cursor.moveToNext();
            }

            // Tidy up
            cursor.close();
            csvWriter.close();
        }
        catch(Exception ex)
        {
            // Any failure here is the final result; there is no further fallback.
            return false;
        }

        return true;
    }

    /**
     * Writes rows with no header, in the fixed column order of the array below. Every ".csv" in
     * the name is replaced, so "list.csv" becomes "list_ebird-export.csv"; getMyListImports skips
     * that suffix.
     */
    public static boolean exportMyListToEBird(Context context, String fileName)
    {
        // Start export
        try
        {
            // Build export fileName
            fileName = fileName.replace(".csv", "_ebird-export.csv");

            File file = new File(fileName);
            CSVWriter csvWriter = new CSVWriter(new FileWriter(file));

            // Build query
            Cursor cursor = getGlobalDatabaseHelper(context).getDatabase()
                    .rawQuery("SELECT m.Entity, b.CommonName, b.ScientificName, b.CommonFamily, m.Location, " +
                            "m.Region, m.Latitude, m.Longitude, m.Date, m.Time, m.Comments " +
                            "FROM MyList m " +
                            "INNER JOIN Master b ON m.Entity = b._id " +
                            "ORDER BY b.CommonName", null);

            // Add rows in eBird record format
            cursor.moveToFirst();
            // The cursor holds 11 columns: entity, common name, scientific name, family, location,
            // region, latitude, longitude, date, time and comments, at indexes 0 to 10.
            while(!cursor.isAfterLast())
            {
                // The stored date is parsed as yyyy-MM-dd and re-emitted as MM/dd/yyyy. A value
                // that does not parse throws ParseException and the whole export returns false.
                csvWriter.writeNext(new String[] {
                        cursor.getString(1),
                        cursor.getString(3),
                        "",
                        "1",
                        "",
                        // Location
                        cursor.getString(4),
                        // Latitude
                        String.valueOf(cursor.getFloat(6)),
                        // Longitude
                        String.valueOf(cursor.getFloat(7)),
                        // Date MM/dd/yyyy
                        new SimpleDateFormat("MM/dd/yyyy", Locale.US)
                                .format(new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                                        .parse(cursor.getString(8))),
                        // Time
                        cursor.getString(9),
                        "",
                        "US",
                        "",
                        "1",
                        "",
                        "Y",
                        "",
                        "",
                        // Comments
                        cursor.getString(10)
                });
                cursor.moveToNext();
            }

            // Tidy up
            cursor.close();
            csvWriter.close();
        }
        catch(Exception ex)
        {
            // A failure part way through returns false after rows may already have been written to
            // the file.
            return false;
        }

        return true;
    }

    /**
     * Lists names containing ".csv" but not "ebird-export". list returns null when the path is not
     * a readable directory, and the list is then empty.
     */
    public static List<String> getMyListImports(String path)
    {
        List<String> imports = new ArrayList<>();

        // Get files in directory
        File directory = new File(path);
        String[] files = directory.list();
        // Matches ".csv" anywhere in the name, so a name such as "a.csv.bak" is listed too.
        for(int i = 0; files != null && i < files.length; i++)
            if(files[i].contains(".csv"))
                if(!files[i].contains("ebird-export"))
                    imports.add(files[i]);

        return imports;
    }

    /**
     * The header row's width picks the layout: 5, 9 or 10 columns. Rows of any other width are
     * skipped. A header of another width gives an empty list, and an empty file makes readNext
     * return null, so the length check throws and the result is null.
     */
    private static ArrayList<ListRecord> getMyListImport(String fileName)
    {
        try
        {
            // Read from CSV
            ArrayList<ListRecord> listRecords = new ArrayList<>();
            File file = new File(fileName);
            CSVReader csvReader = new CSVReader(new FileReader(file));

            // Determine format
            String[] nextLine = csvReader.readNext();
            // 5 columns: id, name, location, date and comments.
            if(nextLine.length == 5)
            {
                // Reader loop
                while((nextLine = csvReader.readNext()) != null)
                {
                    // Validate line
                    if(nextLine.length == 5)
                    {
                        String date = nextLine[3];
                        // A date containing "/" is read as month/day/year. A one-digit month or
                        // day gets a leading zero, and the parts are joined year-month-day. Fewer
                        // than three parts throws, and the import returns null.
                        if(date.contains("/"))
                        {
                            String[] split = date.split("/");
                            if(split[0].length() == 1) split[0] = "0" + split[0];
                            if(split[1].length() == 1) split[1] = "0" + split[1];
                            date = split[2] + "-" + split[0] + "-" + split[1];
                        }

                        // The fields this layout lacks get fixed values: blank scientific name and
                        // region, 0.0 coordinates and time "00:00".
                        ListRecord listRecord = new ListRecord(
                                Integer.parseInt(nextLine[0]),
                                nextLine[1],
                                "",
                                nextLine[2],
                                "", 0.0f, 0.0f,
                                date, "00:00",
                                nextLine[4]);
                        listRecords.add(listRecord);
                    }
                }
            }
            else if(nextLine.length == 9)
            {
                // Reader loop
                while((nextLine = csvReader.readNext()) != null)
                {
                    // Validate line
                    if(nextLine.length == 9)
                    {
                        String date = nextLine[6];
                        if(date.contains("/"))
                        {
                            String[] split = date.split("/");
                            if(split[0].length() == 1) split[0] = "0" + split[0];
                            if(split[1].length() == 1) split[1] = "0" + split[1];
                            date = split[2] + "-" + split[0] + "-" + split[1];
                        }

                        // No scientific name in this layout, so an empty string takes its place.
                        ListRecord listRecord = new ListRecord(
                                Integer.parseInt(nextLine[0]),
                                nextLine[1], "", nextLine[2], nextLine[3],
                                Float.valueOf(nextLine[4]),
                                Float.valueOf(nextLine[5]),
                                date, nextLine[7], nextLine[8]);
                        listRecords.add(listRecord);
                    }
                }
            }
            else if(nextLine.length == 10)
            {
                // Reader loop
                while((nextLine = csvReader.readNext()) != null)
                {
                    // Validate line
                    if(nextLine.length == 10)
                    {
                        String date = nextLine[7];
                        if(date.contains("/"))
                        {
                            String[] split = date.split("/");
                            if(split[0].length() == 1) split[0] = "0" + split[0];
                            if(split[1].length() == 1) split[1] = "0" + split[1];
                            date = split[2] + "-" + split[0] + "-" + split[1];
                        }

                        // A non-numeric id or coordinate throws and discards every row parsed so
                        // far.
                        ListRecord listRecord = new ListRecord(
                                Integer.parseInt(nextLine[0]), nextLine[1], nextLine[2], nextLine[3], nextLine[4],
                                Float.valueOf(nextLine[5]),
                                Float.valueOf(nextLine[6]),
                                date, nextLine[8], nextLine[9]);
                        listRecords.add(listRecord);
                    }
                }
            }

            // Tidy up
            csvReader.close();

            // The list is empty when the header width matched none of the layouts.
            return listRecords;
        }
        catch(Exception ignored) { }

        // Null on any exception, such as an unreadable file or a bad number.
        return null;
    }

    /**
     * Parses exactly as importMyList does, without touching the database.
     */
    public static ArrayList<ListRecord> previewMyListImport(String fileName)
    {
        return getMyListImport(fileName);
    }

    public static boolean importMyList(Context context, String fileName)
    {
        try
        {
            // A null parse result goes to the other overload, which returns false for it.
            return importMyList(context, getMyListImport(fileName));
        }
        catch(Exception ignored) { }

        return false;
    }

    /**
     * Replaces every MyList row with the given records. An empty or null list returns false and
     * leaves the table untouched.
     */
    public static boolean importMyList(Context context, ArrayList<ListRecord> listRecords)
    {
        try
        {
            // Validate listRecords
            if(listRecords == null || listRecords.size() <= 0)
                return false;

            // Clear existing data; the delete and the inserts are one transaction, so a failed
            // insert leaves the list as it was
            getGlobalDatabaseHelper(context).getDatabase().beginTransaction();
            // Runs inside the transaction, so the delete only becomes permanent if every insert
            // succeeds.
            getGlobalDatabaseHelper(context).getDatabase().execSQL("DELETE FROM MyList");

            // Insert new data
            for(int i = 0; i < listRecords.size(); i++)
            {
                // Build statement, text values are bound as parameters
                String sqlUpdate = String.format(
                        "INSERT INTO [MyList] ([Entity], [Location], [Region], [Latitude], " +
                                "[Longitude], [Date], [Time], [Comments]) " +
                                "VALUES (%s, ?, ?, %s, %s, ?, ?, ?)",
                        listRecords.get(i).getEntity(),
                        listRecords.get(i).getLatitude(), listRecords.get(i).getLongitude()
                );
                // Entity and coordinates are formatted into the SQL text, for example entity 12 at
                // 51.5, -0.1 gives "VALUES (12, ?, ?, 51.5, -0.1, ?, ?, ?)". The five text values
                // bind in column order. The scientific name is not stored.
                getGlobalDatabaseHelper(context).getDatabase().execSQL(sqlUpdate,
                        new Object[] {
                                listRecords.get(i).getLocation(),
                                listRecords.get(i).getRegion(),
                                listRecords.get(i).getDate(),
                                listRecords.get(i).getTime(),
                                listRecords.get(i).getComments()
                        });
            }
            getGlobalDatabaseHelper(context).getDatabase().setTransactionSuccessful();
            // Ending after setTransactionSuccessful commits the delete and every insert together.
            getGlobalDatabaseHelper(context).getDatabase().endTransaction();
        }
        catch(Exception ignored)
        {
            // Ending without marking success rolls back, so the earlier delete is undone.
            if(getGlobalDatabaseHelper(context).getDatabase().inTransaction())
                getGlobalDatabaseHelper(context).getDatabase().endTransaction();
            return false;
        }

        return true;
    }

    /**
     * True only for an exact match against the system shared library names. A null or empty name
     * returns false without querying.
     */
    public static boolean hasSystemSharedLibraryInstalled(Context context, String libraryName)
    {
        if (TextUtils.isEmpty(libraryName)) {
            return false;
        }
        // The package manager can return null here, which the check below treats as no libraries.
        String[] names = context.getPackageManager().getSystemSharedLibraryNames();
        if (names != null) {
            for (String name : names) {
                if (libraryName.equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }
}
