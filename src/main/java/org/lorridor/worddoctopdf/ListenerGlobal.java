/*
 * Host operations shared with fragments: URL and domain checks, starting downloads, a temporary
 * directory, and saving or reading longs, strings and URLs by key. It also covers registering the
 * WebView and fragments, switching options and reloading a fragment.
 */
package org.lorridor.worddoctopdf;

import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import java.io.File;

interface ListenerGlobal {
    boolean validateDomain(String targetToValidate);

    String getURLParameter(String url, String parameter);

    boolean validateUrl(String targetToValidate);

    void startDownload(String url);

    void deleteSave(String name);

    File getTmpDirPath();

    void didSaveInWV();

    void setSwitchOption(int option, String url);

    void setWv(WebView wv);

    void onFragCreate(Fragment frag);

    void onFragDetached(Fragment frag);

    void reloadFrag();

    Long readLong(String key);

    void saveLong(String key, Long value);

    String readSavedUrl(String key);

    String readString(String key);

    void saveString(String key, String value);

    void saveUrls(String urlkey, String url);
}
