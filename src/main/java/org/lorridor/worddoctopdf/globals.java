/*
 * Holds app-wide constants and mutable static state shared by the screens: switch-option status
 * codes, download result codes, and the last-selected option and its extras, which fragments write
 * before asking the activity to switch.
 */
package org.lorridor.worddoctopdf;

class globals {
    final static float fadeAmnt = (float) 0.25;

    /**
     * Status codes passed as switch options. All are distinct except STATUS_SELECT_MENU and
     * STATUS_EMPTY_BUNDLE_EXTRAS, which are both 0, so compare a value only with codes of the same
     * role.
     */
    final static int STATUS_CUSTOM_BROWSER=1;
    final static int STATUS_ANDROID_BROWSER=2;
    final static int STATUS_DROPBOX_BROWSER=3;
    final static int STATUS_GOT_FILE_DO_PAGE_OPTIONS=4;
    final static int STATUS_UPLOAD_FILE=5;
    final static int STATUS_UPLOAD_FILE_SUCCESS=6;
    final static int STATUS_CONVERTER_FRAG=7;
    final static int STATUS_DOWNLOAD_FILE=8;
    final static int STATUS_DOWNLOAD_COMPLETE=9;
    final static int STATUS_DOWNLOAD_FAILED=10;
    final static int STATUS_DOWNLOAD_PAUSED=11;
    final static int STATUS_DO_PAGE_OPTIONS=12;
    final static int STATUS_DO_DOWNLOAD=13;
    final static int STATUS_DOWNLOAD_COMPLETE_SUCCESS=14;
    final static int STATUS_INTERNET_IS_UNAVAILABLE_FRAG=-7;
    final static int STATUS_SELECT_MENU=0;
    final static int STATUS_DROP_BOX_BROWSER_LOAD_FAILURE=-2;
    final static int STATUS_CONVERTER_FRAG_LOAD_FAILURE=-3;
    final static int STATUS_EMPTY_FRAG_CONTAINER=-4;
    final static int STATUS_GO_BACK_ONE=-5;
    final static int STATUS_CLOSE_SHOW_SELECT_MENU=-6;
    final static int STATUS_EMPTY_BUNDLE_EXTRAS=0;

    final static int RC_FILE_PICKER_PERM = 321;
    final static int CUSTOM_PICK_FILE = 532;
    final static int maxPickAllowed = 1;

    /**
     * Starts as the empty-container state until a fragment records a choice.
     */
    static int lastSelectedOption  = STATUS_EMPTY_FRAG_CONTAINER;
    static int lastSelectedOptionPerms  = STATUS_CLOSE_SHOW_SELECT_MENU;
    static String lastBundleExtraString;
    static int lastBundleExtraOptionPerms = STATUS_EMPTY_BUNDLE_EXTRAS;
    static int lastBundleExtraOption = STATUS_EMPTY_BUNDLE_EXTRAS;
    static int returntolast = STATUS_EMPTY_FRAG_CONTAINER;

    static String tmpFolderName = "";
    static String fileTypesExplained = "";

    static String fallbackFileName = "_";

    static boolean working=false;

    /**
     * A separate code space for download results. SUCCESS_DOWNLOAD shares -7 with
     * STATUS_INTERNET_IS_UNAVAILABLE_FRAG, and both BEGIN_NO_DOWNLOADID and
     * BEGIN_DOWNLOAD_COMPLETE are 0.
     */
    final static int UNABLE_TO_START_DOWNLOAD = -2;
    final static int SUCCESS_DOWNLOAD = -7;
    final static int SUCCESS_START = -8;
    final static int GETTING_DOWNLOAD_STATUS = -9;
    final static int DOWNLOAD_STATUS_UNKNOWN = -10;
    final static int BEGIN_NO_DOWNLOADID=0;
    final static int BEGIN_DOWNLOAD_COMPLETE=0;
    final static int BEGIN_DOWNLOAD_RESUME=1;
    final static int BEGIN_DOWNLOAD_START=2;
    final static int NO_SD_CARD_DOWNLOAD = -3;
    final static int USER_CANCELLED_DOWNLOAD = -6;
    final static int PAUSED_DOWNLOAD = -5;

    static boolean UPLOAD_ACTIVE=false;

    static void setWorking(boolean newValue){
     working = newValue;
    }

    static boolean isStringNumeric(String str)
    {
        // Matches digits with an optional dotted fraction: "12" and "3.5" pass, while "-1", ".5"
        // and "" fail. A null argument throws NullPointerException.
        return str.matches("\\d+(?:\\.\\d+)?");
    }

    static String getTmpFolderName(){
        return tmpFolderName;
    }

    /**
     * Returns a string resource ID, not the key itself; callers pass it to getString to get the
     * key under which the temp file name is stored.
     */
    static int getTmpFileSaveName(){
        return R.string.savelasttmpfile;
    }

    static int getTmpFileSaveNameInApp(){
        return R.string.gettmpfilesavenameinapp;
    }

}
