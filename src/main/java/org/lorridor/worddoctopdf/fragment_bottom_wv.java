/*
 * Hosts a WebView that runs in one of two modes, STATUS_DROPBOX_BROWSER or STATUS_CONVERTER_FRAG,
 * chosen from the fragment arguments or from the last stored value. onCreateView calls startWv,
 * which resolves the mode and start URL, builds a ClassWvFuncs around the view with this fragment
 * as its ListenerWebview, and activates it. Callbacks through the ListenerWebview methods report
 * progress, load errors, finished loads and each URL about to load. The fragment answers them by
 * loading pages, starting downloads, opening an external browser or asking the activity to switch
 * options through closeThis. The last URL of each mode is saved on saveWv and onStop, and setWv
 * tells the activity whether the view is usable.
 */
package org.lorridor.worddoctopdf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

public class fragment_bottom_wv extends Fragment implements ListenerWebview
{
    private WebView wv;
    private ClassWvFuncs webviewcontroller;
    /**
     * timeoutHandler and timeoutRunable hold the pending delayed hide of the loader scheduled in
     * pageLoadFinished, so stopWv can cancel it.
     */
    private Handler timeoutHandler;
    private Runnable timeoutRunable;
    /**
     * URL the view is started with or reloaded to. It is set as a side effect of
     * getChosenOptionInt and changed by the interception methods.
     */
    private String wvUrl;
    private String defaultWvUrl;
    /**
     * The storage keys in saveurlname, chosenOptionKey, savefileafteruploadurl and
     * errordescriptionsave are all filled from resources in startWv and stay null until it runs.
     */
    private String saveurlname;
    private String chosenOptionKey;
    private String savefileafteruploadurl;
    private String errordescriptionsave;
    private ClassUiFuncs uifuncs;
    private ListenerGlobal globalListener;
    private int chosenOption;
    private LinearLayout wvBasicLoaderHolder;
    private ProgressBar wvprogressbar;
    /**
     * True while a delayed hide is pending, which stops pageLoadFinished from scheduling another
     * one.
     */
    private boolean handlerIsRunning;
    /**
     * Set from the results of activateWebview and disableWebview, and set to true by wvIsUp.
     */
    private boolean wvisReady = false;

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        final View returnThisView = inflater.inflate(R.layout.fragment_wv, container, false);

        // Cleared on each view creation because startWv only builds a listener, helper or
        // controller when the field is null, so a recreated view gets fresh ones.
        defaultWvUrl = null;
        uifuncs = null;
        globalListener = null;
        webviewcontroller = null;

        wvBasicLoaderHolder = returnThisView.findViewById(R.id.wvbasicloaderholder);
        wvprogressbar = returnThisView.findViewById(R.id.webviewProgressBar);
        ImageButton wvmenubutton = returnThisView.findViewById(R.id.wvmenu);
        wv = returnThisView.findViewById(R.id.wv);

        MainActivity mainActivity = (MainActivity) getActivity();

        // With no activity the layout is returned without starting the WebView.
        if (mainActivity == null )
        {
            return returnThisView;
        }

        if (uifuncs == null)
        {
            uifuncs = new ClassUiFuncs(mainActivity);
        }

        wvmenubutton.setOnClickListener(mainActivity);
        globalListener = mainActivity;
        // Registers with the activity before startWv, which reads and writes through the listener.
        globalListener.onFragCreate(this);

        startWv();

        return returnThisView;
    }

    private boolean wvstatus()
    {
        // A missing view always counts as not ready, whatever the flag says.
        if (wv == null)
        {
            return false;
        }

        return wvisReady;
    }

    private void notifyWvStatusListener(boolean wvIsReady)
    {
        // The activity receives the view only when it is ready, otherwise null.
        if (wvIsReady)
        {
            globalListener.setWv(wv);
        }
        else
        {
            globalListener.setWv(null);
        }
    }

    /**
     * The parameters shadow the fields of the same names. Starting only happens when a controller
     * is passed in, and the loader is shown when activation reports success; pageLoadFinished
     * hides it later.
     */
    private void deactivateActivateWv(boolean startit, String wvUrl, ClassWvFuncs webviewcontroller)
    {
        if (globalListener == null)
        {
            return;
        }

        if (startit)
        {
            if (webviewcontroller != null)
            {
                wvisReady = webviewcontroller.activateWebview(wvUrl);

                if (wvisReady)
                {
                    showBasicLoader(true);
                }
            }
        }
        else
        {
            // The activity is told the view is gone before it is disabled, and the readiness flag
            // then takes whatever disableWebview returns.
            notifyWvStatusListener(false);
            wvisReady = webviewcontroller.disableWebview();
        }
    }

    private int getChosenOptionInt()
    {
        // Arguments take priority over storage. The mode found in them is saved, so a later
        // creation without arguments restores it.
        Bundle b = getArguments();

        if (b != null)
        {
            // Bundle.getInt returns 0 when the key is absent.
            final int chosenoptioninbundle = b.getInt(getString(R.string.wvchosenkey));
            globalListener.saveString(chosenOptionKey, String.valueOf(chosenoptioninbundle));

            //check and save sent url
            String thisUrl = b.getString(savefileafteruploadurl);
            // An argument URL is kept only if it passes both checks. It is stored and put into the
            // wvUrl field, which startWv then tests.
            if (thisUrl != null && !thisUrl.isEmpty() && globalListener.validateUrl(thisUrl) && globalListener.validateDomain(thisUrl))
            {
                globalListener.saveString(savefileafteruploadurl, thisUrl);
                wvUrl = thisUrl;
            }

            return chosenoptioninbundle;
        }
        else
        {
            //get saved option
            String savedChosen = globalListener.readString(chosenOptionKey);

            // Example: a stored value of "abc" fails isStringNumeric, so the Dropbox browser mode
            // is used.
            if (savedChosen != null && !savedChosen.isEmpty() && globals.isStringNumeric(savedChosen))
            {
                return Integer.parseInt(savedChosen);
            }
            else
            {
                return globals.STATUS_DROPBOX_BROWSER;
            }
        }
    }

    private String getWvUrl(int chosenOption)
    {
        // This local shadows the field. Any mode other than the two checked here ends up with
        // defaultWvUrl.
        String wvUrl = null;

        if (chosenOption == globals.STATUS_DROPBOX_BROWSER)
        {
            //get saved last dropbox url
            String savedLastUrl = globalListener.readSavedUrl(saveurlname);
            // Only null is tested here; an empty stored URL still falls through to the default via
            // the check at the end.
            if (savedLastUrl != null)
            {
                wvUrl = savedLastUrl;
            }
        }
        else if (chosenOption == globals.STATUS_CONVERTER_FRAG)
        {
            //get last upload url
            String lastUploadedUrl = globalListener.readSavedUrl(savefileafteruploadurl);
            if (lastUploadedUrl != null && !lastUploadedUrl.isEmpty())
            {
                wvUrl = lastUploadedUrl;
            }
        }

        if (wvUrl == null || wvUrl.isEmpty())
        {
            wvUrl = defaultWvUrl;
        }

        return wvUrl;
    }

        private void startWv()
        {
            MainActivity mainActivity = (MainActivity) getActivity();

            if (globalListener == null)
            {
                globalListener = mainActivity;
            }

            if (uifuncs == null)
            {
                uifuncs = new ClassUiFuncs(mainActivity);
            }

            // defaultWvUrl is filled here; before this, getWvUrl would have returned null as its
            // fallback.
            defaultWvUrl = getString(R.string.dropbox_start_url);
            saveurlname = getString(R.string.dropboxsavelasturl);
            savefileafteruploadurl = getString(R.string.savefileafteruploadurl);
            chosenOptionKey = getString(R.string.wvchosenkey);
            errordescriptionsave = getString(R.string.errordescriptionsave);

            // Cleared so that only a URL from the arguments can come out of getChosenOptionInt.
            // Otherwise the stored URL for the mode is used.
            wvUrl = null;
            chosenOption = getChosenOptionInt();

            if (wvUrl == null || wvUrl.isEmpty() || !globalListener.validateDomain(wvUrl) || !globalListener.validateUrl(wvUrl))
            {
                wvUrl = getWvUrl(chosenOption);
            }

            // The controller is bound to the mode chosen at creation; a later mode change needs a
            // new view, since onCreateView clears the field.
            if (webviewcontroller == null)
            {
                webviewcontroller = new ClassWvFuncs(wv, this, getContext(), chosenOption);
            }

            // Activation is skipped when the view already reports ready.
            if (!wvstatus())
            {
                deactivateActivateWv(true, wvUrl, webviewcontroller);
            }
        }

        @Override
        public void onStart()
        {
            super.onStart();
        }

        @Override
        public void onResume()
        {
            super.onResume();
        }

        @Override
        public void onPause()
        {
            super.onPause();
        }

        @Override
        public void saveWv(String saveUrlThis)
        {
            // URLs that fail either check are not stored.
            if (!globalListener.validateUrl(saveUrlThis) || !globalListener.validateDomain(saveUrlThis))
            {
                return;
            }

            if (saveUrlThis != null && (chosenOption == globals.STATUS_CONVERTER_FRAG || chosenOption == globals.STATUS_DROPBOX_BROWSER))
            {
                // Each mode stores its URL under its own key, and the mode itself is recorded as
                // the previous fragment.
                if (chosenOption == globals.STATUS_DROPBOX_BROWSER)
                {
                    //save last dropbox url
                    globalListener.saveUrls(saveurlname, saveUrlThis);
                }
                else
                {
                    //save last upload url
                    globalListener.saveUrls(savefileafteruploadurl, saveUrlThis);
                }

                globalListener.saveString(getString(R.string.savepreviousfrag), Integer.toString(chosenOption));
            }
        }

        private void stopWv()
        {
            if (wv == null)
            {
                return;
            }

            if (globalListener == null)
            {
                return;
            }

            //save last url
            String url = wv.getUrl();
            if (url != null &&  (chosenOption == globals.STATUS_CONVERTER_FRAG || chosenOption == globals.STATUS_DROPBOX_BROWSER))
            {
                if (chosenOption == globals.STATUS_DROPBOX_BROWSER)
                {
                    //save last dropbox url
                    globalListener.saveUrls(saveurlname, url);
                }
                else
                {
                    //save last upload url
                    globalListener.saveUrls(savefileafteruploadurl, url);
                }

                globalListener.saveString(getString(R.string.savepreviousfrag), Integer.toString(chosenOption));
            }

            // Cancels a pending delayed hide so it cannot run after the view has stopped.
            if (timeoutHandler != null && timeoutRunable != null)
            {
                timeoutHandler.removeCallbacks(timeoutRunable);
            }

            if (wvstatus())
            {
                //deactivate activate
                deactivateActivateWv(false, null, webviewcontroller);
            }

            // The loader is left showing, so the next start begins covered until a page finishes.
            showBasicLoader(true);
        }

        @Override
        public void onStop()
        {
            stopWv();
            super.onStop();
        }

        @Override
        public void onDestroyView()
        {
            // The view is destroyed and the activity cleared only when the controller reports its
            // teardown succeeded.
            if (webviewcontroller != null && webviewcontroller.destroyAllThis())
            {
                notifyWvStatusListener(false);
                wv.destroy();
            }

            if (globalListener != null)
            {
                globalListener.onFragDetached(this);
            }

            super.onDestroyView();
        }

        private void closeThis(int returnoption)
        {
            // Resets the shared bundle-extra state in globals before asking the activity to switch
            // to returnoption.
            globals.lastSelectedOption = returnoption;
            globals.lastBundleExtraOption = globals.STATUS_EMPTY_BUNDLE_EXTRAS;
            globals.lastBundleExtraString = null;
            globalListener.setSwitchOption(returnoption, null);
        }

        @Override
        public void wvupdateProgress(int progress)
        {
            // A finished load is reported as 0, so 100 becomes 0 while 57 stays 57.
            if (progress == 100)
            {
                progress = 0;
            }

            uifuncs.updateWebviewProgressDataBar(progress, wvprogressbar);
        }

        @Override
        public void gotloaderror(boolean hasError, String errorDescription)
        {
            // Calls with no error, or with no listener to act on them, are ignored.
            if (!hasError || globalListener == null)
            {
                //return nothing
            }
            else
            {
                if (errorDescription != null && !errorDescription.isEmpty())
                {
                    // The description is stored only when non-empty, then the failure status for
                    // the current mode is sent to the activity.
                    globalListener.saveString(errordescriptionsave, errorDescription);
                }

                if (chosenOption == globals.STATUS_DROPBOX_BROWSER)
                {
                    closeThis(globals.STATUS_DROP_BOX_BROWSER_LOAD_FAILURE);
                }
                else
                {
                    closeThis(globals.STATUS_CONVERTER_FRAG_LOAD_FAILURE);
                }
            }
        }

        @Override
        public boolean getBasicLoaderStatus()
        {
            // The loader counts as showing only while its holder is VISIBLE.
            if (wvBasicLoaderHolder.getVisibility() == View.VISIBLE)
            {
                return true;
            }
            else {
                return false;
            }
        }

        @Override
        public void showBasicLoader(boolean show)
        {
            if (show)
            {
                uifuncs.showIsLoading(wvBasicLoaderHolder, wvprogressbar);
            }
            else
            {
                uifuncs.hideIsLoading(wvBasicLoaderHolder, wvprogressbar);
            }
        }

        @Override
        public void wvIsUp()
        {
            // Only the first call after a not-ready state sets the flag and hands the view to the
            // activity.
            if (!wvstatus())
            {
                wvisReady = true;
                notifyWvStatusListener(true);
            }
        }

        @Override
        public boolean shouldInterceptConvertPage(WebView view, String urlLoading)
        {
            // Returns true when the URL is handled here and false to let the view load it. The
            // loader is shown before any check, so it also appears for URLs that are passed
            // through.
            showBasicLoader(true);

            if (globalListener == null)
            {
                return false;
            }

            // Invalid URLs are left to the view's normal handling.
            if (!globalListener.validateUrl(urlLoading))
            {
                return false;
            }

            // The site check matches the URL's host against the site's domain. Anything else is
            // handed to an external app.
            if (!globalListener.validateDomain(urlLoading))
            {
                //open in default browser
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlLoading));
                startActivity(browserIntent);
                return true;
            }

            // The branch order matters: the tests for "/file" and for downloads exclude "error=",
            // so a URL like ".../file?error=x" reaches the error branch below.
            if (urlLoading.toLowerCase().contains("#reload_url"))
            {
                //reload saved url
                if (wvUrl == null || wvUrl.isEmpty())
                {
                    wvUrl = globalListener.readSavedUrl(savefileafteruploadurl);

                    if (wvUrl == null || wvUrl.isEmpty())
                    {
                        uifuncs.showErrorWin(getString(R.string.errordatatitle), getString(R.string.errordataunabletoprocess));
                        closeThis(globals.STATUS_CLOSE_SHOW_SELECT_MENU);
                        return true;
                    }
                }

                view.loadUrl(wvUrl);
                return true;
            }
            else if (
                    urlLoading.toLowerCase().contains("#_chooser")
                    || urlLoading.toLowerCase().contains("#_drop_box_chooser")
            )
            {
                //reopen app context
                closeThis(globals.STATUS_CLOSE_SHOW_SELECT_MENU);
                return true;
            }
            else if (
                    urlLoading.toLowerCase().contains("/file")
                    && !urlLoading.toLowerCase().contains("files/")
                    && !urlLoading.toLowerCase().contains("/file-converter")
                    && !urlLoading.toLowerCase().contains("error=")
                    )
            {
                //reopen app context
                closeThis(globals.STATUS_CLOSE_SHOW_SELECT_MENU);
                return true;
            }
            else if (urlLoading.toLowerCase().contains("error="))
            {
                // When getURLParameter gives null, the page is loaded normally instead of showing
                // an error.
                String errorMessage = globalListener.getURLParameter(urlLoading, "error");
                if (errorMessage == null)
                {
                    return false;
                }

                //show error then return to app context
                uifuncs.showErrorWin("Error", errorMessage);
                closeThis(globals.STATUS_CLOSE_SHOW_SELECT_MENU);
                return true;
            }
            else if (!urlLoading.toLowerCase().contains("/pdf-saver")
                    && (
                        urlLoading.toLowerCase().contains(".pdf")
                        || urlLoading.toLowerCase().contains("download.php")
                        || urlLoading.toLowerCase().contains("download-pdf?")
                )
            )
            {
                //download via global listener
                globalListener.startDownload(urlLoading);
                return true;
            }
            else if (urlLoading.toLowerCase().contains("/pdf-saver"))
            {
                // The activity is notified, and the page is still allowed to load.
                globalListener.didSaveInWV();
                return false;
            }
            else
            {
                return false;
            }
        }

        @Override
        public boolean shouldInterceptDropboxPage(WebView view, String urlLoading)
        {
            // Same contract as shouldInterceptConvertPage, but the site check here is a substring
            // match against basic_site_url, not validateDomain.
            showBasicLoader(true);

            if (globalListener == null)
            {
                return false;
            }

            if (!globalListener.validateUrl(urlLoading))
            {
                return false;
            }

            if (!urlLoading.toLowerCase().contains(getString(R.string.basic_site_url).toLowerCase()))
            {
                //open in default browser
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlLoading));
                startActivity(browserIntent);
                return true;
            }

            if (urlLoading.toLowerCase().contains("#reload_url"))
            {
                //reload saved url
                wvUrl = globalListener.readSavedUrl(saveurlname);
                if (wvUrl == null)
                {
                    wvUrl = defaultWvUrl;
                }

                if (wvUrl != null)
                {
                    // Loads go through the controller when there is one, otherwise straight to the
                    // view.
                    if (webviewcontroller != null)
                    {
                        webviewcontroller.loadPage(wvUrl);
                    }
                    else
                    {
                        view.loadUrl(wvUrl);
                    }

                }
                else
                {
                    if (webviewcontroller != null)
                    {
                        webviewcontroller.loadPage(urlLoading);
                    }
                    else
                    {
                        view.reload();
                    }
                }

                return true;
            }
            else if (urlLoading.toLowerCase().contains("#_upload_chooser"))
            {
                //reopen app context
                closeThis(globals.STATUS_CLOSE_SHOW_SELECT_MENU);
                return true;
            }
            else if (
                    urlLoading.toLowerCase().contains("#_drop_box_chooser")
                            || urlLoading.toLowerCase().contains("#_chooser")
            )
            {
                //reload main
                globalListener.reloadFrag();
                return true;
            }
            else if (urlLoading.toLowerCase().contains("/file")
                    && !urlLoading.toLowerCase().contains("_drop_box_chooser")
                    && !urlLoading.toLowerCase().contains("files/")
                    && !urlLoading.toLowerCase().contains("dropbox")
                    && !urlLoading.toLowerCase().contains("/file-converter")
                    && !urlLoading.toLowerCase().contains("error=")
                    )
            {
                //reload start url
                wvUrl = getString(R.string.dropbox_start_url);

                if (webviewcontroller != null)
                {
                    webviewcontroller.loadPage(wvUrl);
                }
                else
                {
                    view.loadUrl(wvUrl);
                }
                return true;
            }
            else if (urlLoading.toLowerCase().contains("error="))
            {
                String errorMessage = globalListener.getURLParameter(urlLoading, "error");
                if (errorMessage == null)
                {
                    return false;
                }

                //reload start url inc error
                wvUrl = getString(R.string.dropbox_start_url);

                if (webviewcontroller != null)
                {
                    // Example: an error parameter "bad" loads the start URL followed by
                    // "?error=bad".
                    webviewcontroller.loadPage(wvUrl + "?error=" + errorMessage);
                }
                else
                {
                    view.loadUrl(wvUrl + "?error=" + errorMessage);
                }

                return true;
            }
            else if (!urlLoading.toLowerCase().contains("/pdf-saver")
                    && (
                    urlLoading.toLowerCase().contains(".pdf")
                    || urlLoading.toLowerCase().contains("download.php")
                    || urlLoading.toLowerCase().contains("download-pdf?")
            )
            )
            {
                //download via global listener
                globalListener.startDownload(urlLoading);
                return true;
            }
            else if (urlLoading.toLowerCase().contains("/pdf-saver"))
            {
                globalListener.didSaveInWV();
                return false;
            }
            else
            {
                return false;
            }
        }

        @Override
        public void pageLoadFinished(String urlLoaded)
        {
            // Acts only while the loader is showing and no delayed hide is pending. A valid
            // on-domain page hides it at once, a valid off-domain page hides it after 6000 ms, and
            // an invalid URL leaves it showing.
            if (getBasicLoaderStatus())
            {
                if (!handlerIsRunning)
                {
                    if (globalListener.validateUrl(urlLoaded) && globalListener.validateDomain(urlLoaded))
                    {
                        //valid url on our domain, hide loader
                        showBasicLoader(false);
                    }
                    else
                    {
                        if (globalListener.validateUrl(urlLoaded))
                        {
                            //hide loader after a timeout
                            handlerIsRunning = true;
                            // The no-argument Handler posts to the looper of the thread running
                            // this callback.
                            timeoutHandler = new Handler();
                            timeoutRunable = new Runnable() {
                                @Override
                                public void run() {
                                    showBasicLoader(false);
                                    // Clearing the flag lets a later off-domain load schedule its
                                    // own delayed hide.
                                    handlerIsRunning = false;
                                }
                            };

                            timeoutHandler.postDelayed(timeoutRunable, 6000);
                        }
                    }
                }
            }
        }
    }
