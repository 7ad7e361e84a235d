/*
 * WebViewClient that reports page start, finish and errors to a ListenerWebview, and lets that
 * listener take over navigation in the Dropbox-browser and converter modes. pageloaderror is set
 * by an error and cleared when a page starts, so onPageFinished reports success only if no error
 * came since the last start. setListner must run before pages load; it also resets the error flag.
 */
package org.lorridor.worddoctopdf;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ClientWv extends WebViewClient {

    private ListenerWebview wvlistener;
    private boolean pageloaderror;
    private int chosenOption;

    void setListner(ListenerWebview listener, int chosenOption){
        this.wvlistener = listener;
        pageloaderror = false;
        this.chosenOption = chosenOption;
    }

    /**
     * Replaces the failed page with a blank load and reports the description. The basic loader is
     * hidden here only if progress already reached 100 and the loader is showing.
     */
    private void gotError(int errorCode, String description, WebView view){
        pageloaderror = true;
        view.loadUrl("");
        wvlistener.gotloaderror(true, description);
        if(view.getProgress() == 100 && wvlistener.getBasicLoaderStatus()) {
            wvlistener.showBasicLoader(false);
        }
    }

    /**
     * In either intercepting mode, the listener decides. An unhandled URL is saved through saveWv,
     * and false lets the WebView load it. Other modes, an empty URL or no listener also return
     * false.
     */
    private boolean overRidePageLoad(WebView view, String url){
        if(url != null && !url.isEmpty() && wvlistener != null){
            if(chosenOption == globals.STATUS_DROPBOX_BROWSER) {
                boolean handled = wvlistener.shouldInterceptDropboxPage(view, url);
                if(!handled){
                    wvlistener.saveWv(url);
                }
                return handled;
            }else if(chosenOption == globals.STATUS_CONVERTER_FRAG){
                boolean handled = wvlistener.shouldInterceptConvertPage(view, url);
                if(!handled){
                    wvlistener.saveWv(url);
                }
                return handled;
            }
        }
        return false;
    }

    @Override
    public void onPageFinished(WebView view, final String url) {
        if(wvlistener != null) {
            if(!pageloaderror) { wvlistener.gotloaderror(false, null); }
            wvlistener.pageLoadFinished(url);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        pageloaderror = false;
        if(wvlistener != null) { wvlistener.showBasicLoader(true); }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // This older callback has no frame information, so every error it reports counts as a page
        // failure.
        gotError(errorCode, description, view);
    }

    @TargetApi(android.os.Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
        // Only the page itself failing counts; a failed image or script leaves the page shown.
        if(!req.isForMainFrame()){ return; }
        // A missing description is passed on as null.
        String description = (rerr.getDescription() != null) ? rerr.getDescription().toString() : null;
        gotError(rerr.getErrorCode(), description, view);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return overRidePageLoad(view, url);
    }

    @TargetApi(android.os.Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return overRidePageLoad(view, request.getUrl().toString());
    }
}
