/*
 * Holds shared string constants for the engine package. Other code stores or compares the values,
 * not the constant names, so changing a value changes the text that is matched.
 */
package com.alrotia.engine;

public class STR {
    public static final String RESET_MASTERS = "ResetMasters";
    public static final String SEND_DB = "SendDB";
    /**
     * The value is "WipeData", which differs from the constant's name.
     */
    public static final String WIPE_DAYS = "WipeData";
    public static final String LATEST_VER = "LatestVersion";
    public static final String DEF_SMAN_CODE = "DefaultSmanCode";
    public static final String DEF_SCHEME_STATE = "DefaultSchemeState";
    public static final String AUTO_NETWORK_DELAY = "AutoNetworkDelay";
    public static final String CHECK_FOR_UPDATES = "CheckForUpdates";
    public static final String AUTOINTERNET = "AutoInternet";
    public static final String AUTOSYNC = "AutoSync";
    public static final String EMAIL_ADDRESS = "EmailAddress";
    public static final String ORDER_FILTERS = "orderFilters";

    /**
     * Equal to String.valueOf(false), the text form of the boolean.
     */
    public static final String FALSE = "false";

    /**
     * Equal to String.valueOf(true), the text form of the boolean.
     */
    public static final String TRUE = "true";

    /**
     * The tag values from here on are distinct strings, so each can be told apart with equals.
     */
    public static final String NTF_SAVED = "saved";
    public static final String NTF_SYNC_FINISH = "syncFinish";
    public static final String NTF_ERROR = "error";
    public static final String NTF_ITEM_ADDED = "itemAdded";
    public static final String NETWORK_ERROR = "networkError";
    public static final String SERVER_ERROR = "serverError";
    public static final String ATTACHMENT_ERROR = "attachmentError";
    public static final String ITEM_FILTER_DELAY = "ItemFilterDelay";
    public static final String FAST_ORDER = "FastOrder";
    /**
     * The value is "ConnectPrinter", not the "Device" key that PrintAem reads for the printer
     * name.
     */
    public static final String PRINTER = "ConnectPrinter";
    public static final String REMEMBER_ME = "RememberMe";
    public static final String REMEMBER_ME_TILL_DAY = "RememberMeTillDay";
    public static final String SEARCH_MODE = "SearchMode";
    public static final String QUICK_SEARCH = "QuickSearch";
    public static final String NEW_FIRM_REG = "NewFirmReg";
    public static final String SHOW_TOTAL_OUTSTANDING = "ShowTotalOutstanding";
    public static final String SHOW_BILL_DISC_AMT = "ShowBillDiscAmt";
    public static final String SERVER_ADDRESS = "ServerAddress";
    public static final String MAIL_SERVER = "MailServer";
}
