/*
 * Shared constants: intent extra keys, request and dialog ids, menu codes, preference keys and
 * download result codes. Each group occupies its own numeric or string range, so values within a
 * group do not collide.
 */
package com.jalnorel.core.util;

/**
 * Defines all global application codes
 */
public class GlobalCodes
{
    /**
     * Defines the results mode codes
     */
    public final static int SEARCH_PROVIDER_MODE = 3;

    /**
     * Defines the intent type codes
     */
    public final static String INTENT_ACTIVITY = "IA";

    /**
     * Keys for intent extras carrying download details: item, URL, size, files and version.
     */
    public final static String INTENT_DOWNLOAD_ITEM = "IDI";

    public final static String INTENT_DOWNLOAD_URL = "IDU";

    public final static String INTENT_DOWNLOAD_SIZE = "IDS";

    public final static String INTENT_DOWNLOAD_FILES = "IDF";

    public final static String INTENT_DOWNLOAD_VERSION = "IDV";

    /**
     * Keys for extras carrying the error detail of a failed or errored download.
     */
    public final static String INTENT_DOWNLOAD_RESULT_ERROR = "IDRE";

    public final static String INTENT_DOWNLOAD_FAILURE_ERROR = "IDFE";

    /**
     * Extras keys that tell the main screen whether to initialise or validate.
     */
    public final static String INTENT_MAIN_INIT = "IMI";

    public final static String INTENT_MAIN_VALIDATE = "IMV";

    /**
     * Extras key for the search mode. The SearchType_ constants below are the values stored under
     * it.
     */
    public final static String INTENT_SEARCH_TYPE = "SearchType";

    public final static String INTENT_SEARCH_TYPE_ALPHABETIC = "SearchType_Alphabetic";

    public final static String INTENT_SEARCH_TYPE_TAXONOMIC = "SearchType_Taxonomic";

    public final static String INTENT_SEARCH_TYPE_GLOBAL = "SearchType_Global";

    public final static String INTENT_SEARCH_TYPE_OVERRIDE = "SearchType_Override";

    public final static String INTENT_SEARCH_TYPE_CATEGORIZED = "SearchType_Categorized";

    public final static String INTENT_SEARCH_TYPE_CATEGORIZED_CATEGORY = "SearchTypeCategory";

    /**
     * Extras keys for the category and the category name when categorized search is chosen.
     */
    public final static String INTENT_SEARCH_TYPE_CATEGORIZED_CATEGORY_NAME = "SearchTypeCategoryName";

    public final static String INTENT_SEARCH_FILTER = "SearchFilter";

    public final static String INTENT_SEARCH_QUERY = "SearchQuery";

    /**
     * Defines the activity result codes
     */
    public final static int INSTALL_CANCEL_ACTIVITY = 916;

    /**
     * These request codes sit in the same 9xx range as the dialog ids below, so each one is
     * distinct.
     */
    public final static int LIST_FILTER_ACTIVITY = 915;

    /**
     * Defines the MyList entry dialog and activity ids
     */
    public final static int ADD_LIST_ENTRY_DATEPICKER_DIALOG = 901;

    /**
     * Dialog ids for adding a list entry: date, time and GPS pickers. The edit dialogs use 908 to
     * 910.
     */
    public final static int ADD_LIST_ENTRY_TIMEPICKER_DIALOG = 902;

    public final static int ADD_LIST_ENTRY_GPS_DIALOG = 903;

    public final static int EDIT_LIST_ENTRY_DATEPICKER_DIALOG = 908;

    public final static int EDIT_LIST_ENTRY_TIMEPICKER_DIALOG = 909;

    public final static int EDIT_LIST_ENTRY_GPS_DIALOG = 910;

    public final static int EDIT_LIST_ENTRY_ACTIVITY = 911;

    /**
     * Defines the install, license and download dialog ids
     */
    public final static int INSTALL_VERIFY_DIALOG = 917;

    /**
     * Install, license and download dialog ids run from 917 to 924 with no gaps.
     */
    public final static int INSTALL_CANCEL_DIALOG = 918;

    public final static int INSTALL_ERROR_DIALOG = 919;

    public final static int LICENSE_VERIFY_FAILED_DIALOG = 920;

    public final static int LICENSE_PERFORM_DIALOG = 921;

    public final static int LICENSE_INFO_DIALOG = 922;

    public final static int APP_VERIFY_DIALOG = 923;

    public final static int DOWNLOAD_CANCEL_DIALOG = 924;

    /**
     * Defines main menu options
     */
    public final static int HOME_INTENT = 930;

    /**
     * Main menu option codes 930 to 932, plus 935 for a refresh.
     */
    public final static int LOCATIONS_INTENT = 931;

    public final static int EMAIL_INTENT = 932;

    public final static int INTENT_REFRESH = 935;

    /**
     * Defines the preference keys and values
     */
    public final static String MY_LIST_COLLAPSED = "MyListCollapsed";

    public final static String LICENSE_CHECK = "LicenseCheck";

    public final static String LICENSE_WARNING = "LicenseWarning";

    /**
     * DataUtils.getLanguageRecord reads this key; its value is a code from the Languages table.
     */
    public final static String MY_LANGUAGE = "MyLanguage";

    /**
     * DataUtils.getLocationRecord reads this key as a string Locations _id, with "0" as the
     * default.
     */
    public final static String MY_LOCATION = "MyLocation";

    public final static String MY_LIST_STYLE = "MyListStyle";

    /**
     * The list and gallery values are the ones stored under MY_LIST_STYLE.
     */
    public final static String MY_LIST_STYLE_LIST = "MyListStyle_List";

    public final static String MY_LIST_STYLE_GALLERY = "MyListStyle_Gallery";

    /**
     * Defines the download codes
     */
    public static final int INTENT_DOWNLOAD = 9002;

    /**
     * Download request and result codes run from 9002 to 9008, apart from the dialog range.
     */
    public static final int INTENT_DOWNLOAD_SUCCESS = 9003;

    public static final int INTENT_DOWNLOAD_FAILURE = 9004;

    public static final int INTENT_DOWNLOAD_RESULT = 9005;

    public static final int INTENT_DOWNLOAD_RESULT_FAILED = 9006;

    public static final int INTENT_DOWNLOAD_RESULT_CANCELLED = 9007;

    public static final int INTENT_DOWNLOAD_RESULT_SUCCESSFUL = 9008;
}
