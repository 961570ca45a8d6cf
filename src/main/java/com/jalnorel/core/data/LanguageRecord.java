/*
 * Holds one entry's names in one language: common name, scientific name, taxonomic family and
 * alphabetic family. The constructor takes the alphabetic family last, which is not the order of
 * the fields.
 */
package com.jalnorel.core.data;

public class LanguageRecord {
	String mAlphabeticFamily;
	String mLanguage;
	String mName;
	String mScientificName;
	String mTaxonomicFamily;
	
	public LanguageRecord(String language, String name, String scientific, String taxonomicFamily, String alphabeticFamily) {
		mLanguage = language;
		mName = name;
		mScientificName = scientific;
		mTaxonomicFamily = taxonomicFamily;
		mAlphabeticFamily = alphabeticFamily;
	}
	
	public String getLanguage() { return mLanguage; }
	public String getName() { return mName; }
	public String getScientificName() { return mScientificName; }
	public String getTaxonomicFamily() { return mTaxonomicFamily; }
	public String getAlphabeticFamily() { return mAlphabeticFamily; }

}
