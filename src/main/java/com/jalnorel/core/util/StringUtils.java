package com.jalnorel.core.util;

import android.content.Context;
import android.text.format.DateFormat;

import com.jalnorel.core.lvi.LicenseErrorCodes;

import java.io.DataInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

public class StringUtils {

	/**
	 * Puts the delimiter only between items, so an empty collection gives an empty string.
	 */
	public static String join(Collection<?> s, String delimiter) {

		StringBuffer buffer = new StringBuffer();
		Iterator<?> iter = s.iterator();

		while (iter.hasNext()) {

			buffer.append(iter.next());

			if (iter.hasNext())
				buffer.append(delimiter);
		}

		return buffer.toString();
	}


	public static String join(String[] items, String delimiter){

		StringBuffer buffer = new StringBuffer();

		for (int i = 0; i < items.length; i++) {

			buffer.append(items[i]);

			if (i < items.length-1)
				buffer.append(delimiter);
		}

		return buffer.toString();
	}


	/**
	 * Return suitable error message for user.
	 */
	public static String getLicenseErrorMessage(LicenseErrorCodes.ApplicationErrorCode errorCode){
		
		switch (errorCode){

		case CHECK_IN_PROGRESS:
			return "A license verification is already in progress.";
		case INVALID_PACKAGE_NAME:
			return "Invalid package name.";
		case INVALID_PUBLIC_KEY:
			return "Invalid public key.";
		case MISSING_PERMISSION:
			return "Missing permission.";
		case NON_MATCHING_UID:
			return "Invalid UID.";
		case NOT_MARKET_MANAGED:
			return "Application is not managed by Google Play.";
		case INTERCEPTED_TRANSACTION:
			return "Application is not the valid Google Play version. Please contact Sample Apps on support@sampleapps.example to resolve.";
		default:
			return "Unknown Error.";
		}		
	}
	
	/**
	 * This will replace single quote, with two single quotes to escape them in queries.
	 */
	public static String replaceInvalidSqlChars(String string){
		
		// Doubling single quotes is how SQL escapes them inside a string literal, e.g. O'Brien
		// becomes O''Brien.
		return string.replaceAll("'", "''");
	}
	
	/**
	 * Format bytes size in MB or KB
	 */
	public static String getSizeFromBytes(long bytes){
		
        int bytesPerMb = 1048576;	//MB - number of Bytes in MB

		// Exactly 1 MB is still shown in KB, as 1024KB; values truncate rather than round.
		String size = bytes > bytesPerMb ? (int)(bytes / bytesPerMb) + "MB" : (int)(bytes / 1024) + "KB";
		
		return size;		
	}

	/**
	 * Compare the given value with the number stored in a string resource.
	 */
	@SuppressWarnings("resource")
	public static boolean verifyDexCrc(Context mContext, int resourceId, long versionId){

		long crc = versionId;
		// Throws NumberFormatException if the resource text is not a whole number.
		long code = Long.parseLong(mContext.getResources().getString(resourceId));  		
  		
		if (crc == code){
			
			return true;
		}
		else{
			
			return false;
		}
	}
		
	/**
	 * Get date format for SQL purposes.
	 */
	public static String getSqlDate(int year, int month, int day){
		
		// Pads month and day to two digits, e.g. 2024, 3, 7 gives 2024-03-07; months are 1-based
		// here.
		return year + "-" + (month < 10 ? "0" + month : month) + "-" + (day < 10 ? "0" + day : day);
	}

	/**
	 * Get date format for SQL purposes. - Takes date String.
	 * 
	 * @param sqlDate - Standard SQL date format.
	 */
	public static Calendar getSqlDateCalendar(String sqlDate){

		Calendar cal = Calendar.getInstance();

		try{
			
			// A parse failure leaves the calendar at the current time.
			cal.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(sqlDate));
		}
		catch(Exception e){

		}

		return cal;		
	}

	/**
	 * Returns SQL statement to get Date information in same format as current device.
	 */
	public static String getSqlDateFormatFromLocale(Context mContext, String column){
		
		ArrayList<String> format = new ArrayList<String>();
  
		char[] order = DateFormat.getDateFormatOrder(mContext);
		
		for (char item : order){
			
			format.add(getSqlDateFormatPart(String.valueOf(item)));
		}
		
		String formatted = join(format, "/");

		return "STRFTIME('" + formatted + "', " + column + ") AS " + column;
	}
	
	private static String getSqlDateFormatPart(String part){
		
		if (part.equalsIgnoreCase("d")){
			
			return "%d";
		}
		else{

			if (part.equalsIgnoreCase("m")){
				
				return "%m";
			}
			else{

				if (part.equalsIgnoreCase("y")){
					
					return "%Y";
				}				
				else{
					
					// Unknown order characters become a literal question mark in the format.
					return "?";
				}
			}
		}
	}
	
	/**
	 * This will be used to read a string from the binary resource file.
	 */
	public static String readResourceString(DataInputStream in) throws IOException {

		int size = in.readInt();
		byte[] buffer = new byte[size];
		
		// A single read may fill fewer bytes than requested, so the buffer is read in full.
		in.readFully(buffer);
		
		return new String(buffer).trim();
    }


	/**
	 * Remove this value from incoming id array.
	 */
	public static int[] removeIntElementFromArray(int[] data, int removeValue){
		
		ArrayList<Integer> buffer = new ArrayList<Integer>();
		
		for (int entry: data)
			if (entry != removeValue)
				buffer.add(entry);
		
		int[] result = new int[buffer.size()];
		
		for (int position = 0; position < buffer.size(); position++)
			result[position] = buffer.get(position);

		return result;
	}

	
	/**
	 * Return an ArrayList instead of String array.
	 */
	public static ArrayList<String> getArray(String[] strings){
		
		ArrayList<String> result = new ArrayList<String>();
		for (int i=0; i < strings.length; i++){
			
			result.add(strings[i]);
		}
		
		return result;
	}
}
