/*
 * Thin wrapper over the app's default SharedPreferences that stores named long and string values,
 * each written asynchronously with apply(). A missing long reads as 0. Empty strings are never
 * stored and never returned: setCookie ignores them, and getCookie turns a stored empty value into
 * null.
 */
package org.lorridor.worddoctopdf;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class ClassSavePrefs {

    private SharedPreferences prefs;

    ClassSavePrefs(Context act) {
        prefs = PreferenceManager.getDefaultSharedPreferences(act);
    }

    long getCookieLong(String cookieName){
        return prefs.getLong(cookieName, 0L);
    }

    /**
     * Calls with a null or empty name, or a null value, are ignored.
     */
    void setCookieLong(String name, Long value){
        if (name != null && value != null && !name.isEmpty()){
            prefs.edit().putLong(name, value).apply();
        }
    }

    String getCookie(String cookieName ) {
        String sID_Value = prefs.getString(cookieName, null);
        if (sID_Value != null && sID_Value.isEmpty()) {
            sID_Value = null;
        }
        return sID_Value;
    }

    void setCookie(String name, String value) {
        if (value != null && !value.isEmpty()) {
            prefs.edit().putString(name, value).apply();
        }
    }

    void deleteCookie(String cookieName){
        prefs.edit().remove(cookieName).apply();
    }

}
