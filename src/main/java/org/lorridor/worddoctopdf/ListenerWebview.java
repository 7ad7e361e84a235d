/*
 * Receives events from ClassWvFuncs and ClientWv: load errors and finishes, progress, loader
 * visibility, WebView readiness and saved URLs. It also decides whether Dropbox or converter pages
 * are intercepted.
 */
package org.lorridor.worddoctopdf;

import android.webkit.WebView;

interface ListenerWebview {
    void gotloaderror(boolean hasError, String errdesc);
    void pageLoadFinished(String url);
    boolean shouldInterceptDropboxPage(WebView view, String url);
    void wvIsUp();
    void saveWv(String url);
    void wvupdateProgress(int progress);
    boolean getBasicLoaderStatus();
    void showBasicLoader(boolean show);
    boolean shouldInterceptConvertPage(WebView view, String url);
}
