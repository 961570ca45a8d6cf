/*
 * Holds constants shared across the app: the default language name, preference key names, location
 * sentinels, and search type and extra names.
 */
package com.jalnorel.sibleybirds.util;

public class LocalGlobalCodes
{
    public static final String MY_LANGUAGE_ENGLISH = "English";

    public static final String PREF_MYLOCATION = "Pref_MyLocation";
    public static final String PREF_DRAWERHINT = "Pref_DrawerHint";
    public static final String PREF_SHOWNEWAPP = "Pref_ShowNewApp";

    /**
     * Location values below zero are sentinels. DrawerListAdapter shows "Off" for -4 and for
     * anything below -1, and treats -1 and above as a location whose record it looks up.
     */
    public static final int MY_LOCATION_OFF = -4;
    public static final int MY_LOCATION_MANUAL = -1;

    public static final String INTENT_SEARCH_TYPE_TAXONOMIC = "SearchType_Taxonomic";
    public static final String INTENT_SEARCH_TYPE_ALPHABETIC = "SearchType_Alphabetic";
    public static final String INTENT_SEARCH_TYPE_RELATED = "SearchType_Related";
    public static final String INTENT_SEARCH_TYPE_SMART = "SearchType_Smart";
    public static final String INTENT_SEARCH_TYPE_GENUS = "SearchType_Genus";

    public static final String INTENT_SEARCH_RELATED_ID = "SearchRelated_Id";
    public static final String INTENT_SEARCH_RELATED_IDS = "SearchRelated_Ids";
    public static final String INTENT_SEARCH_GALLERY_ENABLED = "Search_Gallery_Enabled";
}
