/*
 * Configures and drives one WebView for a host that implements ListenerWebview. It applies
 * settings and a ClientWv, and installs a chrome client that forwards progress and opens pop-up
 * windows as child WebViews. Each page load first clears form data, history and cache. Once per
 * activation, it inspects the cookies for the URL and wipes all cookies when enough of them match
 * a pattern. didCheckCookies links these steps: activateWebview resets it, cookieFix sets it, so
 * the check runs on the first loadPage after activation.
 */
package org.lorridor.worddoctopdf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Message;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

class ClassWvFuncs {
    private WebView wv;
    private ListenerWebview wvlistener;
    private Context cxt;
    /**
     * Passed to every ClientWv so it knows which navigations the listener may intercept.
     */
    private int chosenOption;
    private boolean didCheckCookies;

    ClassWvFuncs(WebView wv, ListenerWebview wvlistener, Context context, int chosenOption){
        this.wv = wv;
        this.wvlistener = wvlistener;
        this.cxt = context;
        didCheckCookies = false;
        this.chosenOption = chosenOption;
    }

    /**
     * From API 21 it uses the asynchronous removals with no callbacks, then flushes. Older
     * versions wrap the removal in a CookieSyncManager sync.
     */
    private void clearCookies(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().removeSessionCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncMngr=CookieSyncManager.createInstance(cxt);
            cookieSyncMngr.startSync();
            CookieManager cookieManager=CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    /**
     * Counts cookies for url whose URL-decoded value contains '|'. When at least four distinct
     * names match, it clears every cookie.
     */
    private void cookieFix(String url){
        Map<String,String> cookies = new HashMap<>();
        String cookieString = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieString = CookieManager.getInstance().getCookie(url);
        }else{
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(cxt);
            CookieSyncManager.getInstance().startSync();
            cookieString = CookieManager.getInstance().getCookie(url);
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }

        // These early returns leave didCheckCookies false, so the check runs again on the next
        // loadPage.
        if(cookieString == null || cookieString.isEmpty() || !cookieString.contains(";")){ return; }
        String[] cookieArr = cookieString.split(";");
        // Fewer than ten entries is too few to inspect.
        if(cookieArr.length < 10){ return; }
        //convert cookies to Hash
        for(String cookie : cookieArr){ //loop and seperate each cookies by =
            if(!cookie.contains("=")){ continue; }
            // split("=") keeps only the text up to a second '=', so a value containing '=' is cut
            // short.
            String[] thisCookieAttr = cookie.split("=");
            String cookieVar = thisCookieAttr[0];
            String cookieWorth = thisCookieAttr.length > 1 ? thisCookieAttr[1] : null;
            if(cookieVar == null || cookieWorth == null || cookieWorth.trim().isEmpty()){ continue; }
            // The name must be alphanumeric and longer than five characters after trimming. For
            // example, " sessionA=x%7Cy" gives name "sessionA", which decodes to "x|y" and is
            // counted.
            if(!cookieVar.trim().matches("[A-Za-z0-9]+") || cookieVar.trim().length() <= 5){ continue; }

            cookieVar = cookieVar.trim();
            cookieWorth = cookieWorth.trim();
            String thisUrlDecode = null;
            try { thisUrlDecode = URLDecoder.decode(cookieWorth, "UTF-8"); } catch (UnsupportedEncodingException ignored) { }
            // Names are map keys, so a repeated name counts once toward the threshold of four.
            if(thisUrlDecode != null && thisUrlDecode.contains("|")){ cookies.put(cookieVar,""); }
        }

        if(cookies.size() >= 4){ //bad cookies clear
            clearCookies();
        }
        didCheckCookies = true;

    }

    /**
     * After this, activateWebview returns false and loadPage does nothing, since both need a
     * WebView.
     */
    boolean destroyAllThis(){
        wvlistener = null;
        wv.setWebViewClient(null);
        wv.setWebChromeClient(null);
        wv = null;
        return true;
    }


    /**
     * A null or empty url returns true without configuring or loading anything. Only the
     * cookie-check flag is reset.
     */
    boolean activateWebview(String url){
        if(wv != null){
            didCheckCookies = false;
            if(url != null && !url.isEmpty()){ setUpWebview(); loadPage(url); }
            return true;
        }
        return false;
    }

    /**
     * Returns false when it acted and true when there was no WebView. The clients are removed
     * before the blank load, so that load reports no page events.
     */
    boolean disableWebview(){
        if(wv != null){
            wv.setWebViewClient(null);
            wv.setWebChromeClient(null);
            wvlistener.showBasicLoader(true);
            loadPage("");
            return false;
        }
        return true;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private boolean setWebviewDefaults(WebView wv){
        WebSettings webSettings = wv.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setAppCacheEnabled(true);

        ClientWv clientx = new ClientWv();
        clientx.setListner(wvlistener,chosenOption);
        wv.requestFocusFromTouch();
        wv.setFocusableInTouchMode(true);
        wv.setWebViewClient(clientx);
        return true;
    }

    private void setUpWebview(){
        if(wv == null){ return; }
        if(!setWebviewDefaults(wv)){ return; }
        wv.setWebChromeClient(new WebChromeClient(){
            public void onProgressChanged(WebView view, int progress) { //progress 0 - 100
                wvlistener.wvupdateProgress(progress);
            }
            // The pop-up gets the same defaults and this same chrome client. It is sized to the
            // main WebView's width and content height, added as its child, and returned to the
            // page through the transport message.
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                WebView newWebView = new WebView(view.getContext());
                if(!setWebviewDefaults(newWebView)){ return true; }
                newWebView.setWebChromeClient(this);
                newWebView.setLayoutParams(new LinearLayout.LayoutParams(wv.getWidth(), wv.getContentHeight()));
                wv.addView(newWebView);

                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }

            // Removes the most recently added child, so pop-ups close in reverse order of opening.
            public void onCloseWindow(WebView view) {
                if(wv.getChildCount() > 0){ wv.removeViewAt(wv.getChildCount() - 1); }
            }
        });
    }

    /**
     * Clearing history before every load means the back button cannot return to earlier pages.
     * wvIsUp fires as soon as the load is issued, not when the page finishes.
     */
    void loadPage(String url){
        if(wv != null) {
            wv.clearFormData(); // Delete Form cache
            wv.clearHistory(); // Delete back button history
            wv.clearCache(true);

            if(!didCheckCookies){ cookieFix(url); }
            wv.loadUrl(url);
            wvlistener.wvIsUp();
        }
    }
}
