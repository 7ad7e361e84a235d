/*
 * Drives MainActivity through the base class's helpers by tapping buttons, handing URLs to the
 * Dropbox WebView and pressing back. It then checks which fragments sit in the top and content
 * containers, the URL the shadow WebView last loaded, and the intents, dialogs and toasts that
 * came out. Most tests start with openDropbox. Many call idle after a step whose fragment change
 * or dialog click only takes effect once the main looper runs. The offline test changes network
 * state through the shadow ConnectivityManager and later puts the original active network back.
 */
package org.lorridor.worddoctopdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The Dropbox page, the offline view, menus, back and exit, and the ad banner. */
public class NavigationTest extends AppTestBase {
    /**
     * Start URL of the Dropbox page; the tests reach its other pages by appending a query, as in
     * DROPBOX + "?folder=work".
     */
    static final String DROPBOX = "http://localhost/dropbox";

    /**
     * Two taps, select menu first and then its Dropbox button; the WebView is looked up
     * afterwards, so a caller whose view gets rebuilt must look it up again.
     */
    WebView openDropbox() {
        click(R.id.selectbutton);
        click(R.id.dropboxbrowserbtn);
        return activity.findViewById(R.id.wv);
    }

    /**
     * The tests reach the shadow of this manager to drop the active network and later restore it.
     */
    ConnectivityManager connectivity() {
        return (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Test
    public void dropboxPageOpensAtStartUrlAndReloadsItsLastPage() {
        WebView wv = openDropbox();
        assertEquals(DROPBOX, shadowOf(wv).getLastLoadedUrl());

        // A link inside the Dropbox page gives false, so the view loads it itself, and the URL is
        // saved under dropboxsavelasturl as the page to return to.
        assertFalse(open(wv, DROPBOX + "?folder=work"));
        assertEquals(DROPBOX + "?folder=work", saved(R.string.dropboxsavelasturl));
        // The reload marker is taken over and the view loads the saved page, not the marker URL.
        assertTrue(open(wv, "http://localhost/#reload_url"));
        assertEquals(DROPBOX + "?folder=work", shadowOf(wv).getLastLoadedUrl());
    }

    @Test
    public void dropboxPageRules() {
        WebView wv = openDropbox();
        // An outside link leaves the app: the next started activity carries the same URL as its
        // data.
        assertTrue(open(wv, "https://www.example.org/"));
        assertEquals("https://www.example.org/", shadowOf(activity).getNextStartedActivity().getDataString());

        // A bare /file link is caught and the view goes back to the start URL.
        assertTrue(open(wv, "http://localhost/file"));
        assertEquals(DROPBOX, shadowOf(wv).getLastLoadedUrl());
        // The error value is decoded, so the '+' signs become spaces, before it is put back on the
        // start URL.
        assertTrue(open(wv, "http://localhost/list?error=Sign-in+failed"));
        assertEquals(DROPBOX + "?error=Sign-in failed", shadowOf(wv).getLastLoadedUrl());

        // With storage writing denied, a PDF download asks for the permission before anything
        // else; 8 is the request code the test expects.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(open(wv, "http://localhost/download-pdf?upload=1&filename=report"));
        assertEquals(8, shadowOf(activity).getLastRequestedPermission().requestCode);

        // the chooser markers reload the Dropbox view at its last page, the upload chooser goes
        // back to the select menu
        assertTrue(open(wv, "http://localhost/#_drop_box_chooser"));
        // The chooser marker builds a new WebView once the looper runs, so the old reference is
        // stale and the view is looked up again.
        idle();
        WebView reloaded = activity.findViewById(R.id.wv);
        assertNotSame(wv, reloaded);
        assertEquals(DROPBOX + "?error=Sign-in failed", shadowOf(reloaded).getLastLoadedUrl());
        assertTrue(open(reloaded, "http://localhost/#_upload_chooser"));
        idle();
        // The upload chooser marker swaps the web view for the select menu, emptying the content
        // container.
        assertNotNull(fragmentIn(R.id.fragmenttopcontent, fragment_select_file.class));
        assertNull(fragmentIn(R.id.fragmentcontent, fragment_bottom_wv.class));
    }

    @Test
    public void offlineViewOpensSettingsAndTryAgainGoesOnOnceOnline() throws Exception {
        // The original network info is kept so the second half of the test can go online again;
        // with no active network, the upload tap opens the offline view.
        importDocument("doc".getBytes());
        NetworkInfo online = connectivity().getActiveNetworkInfo();
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        click(R.id.uploadbutton);
        assertNotNull(fragmentIn(R.id.fragmenttopcontent, fragment_internet_unavailable.class));
        // The positive button of the offline dialog must start the system settings screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // While still offline, try again keeps the offline view.
        click(R.id.webviewtryagainbtn);
        assertNotNull(fragmentIn(R.id.fragmenttopcontent, fragment_internet_unavailable.class));

        // Once the network is back, try again shows the internet-up toast and moves on to the
        // upload view.
        shadowOf(connectivity()).setActiveNetworkInfo(online);
        click(R.id.webviewtryagainbtn);
        assertEquals(activity.getString(R.string.internetuptoastext), ShadowToast.getTextOfLatestToast());
        assertNotNull(fragmentIn(R.id.fragmenttopcontent, fragment_upload.class));
    }

    @Test
    public void dropboxLoadErrorShowsItsTextAndTryAgainReopensTheLastPage() {
        WebView wv = openDropbox();
        open(wv, DROPBOX + "?folder=work");
        // Calls the client's error callback directly; the error view's description must end with
        // the given error string.
        shadowOf(wv).getWebViewClient().onReceivedError(wv, -6, "net::ERR_CONNECTION_RESET", DROPBOX);
        idle();
        TextView text = activity.findViewById(R.id.webviewerrordesc);
        assertTrue(text.getText().toString().endsWith("net::ERR_CONNECTION_RESET"));

        // Try again loads the Dropbox page saved before the error, not the start URL.
        click(R.id.webviewtryagainbtn);
        assertEquals(DROPBOX + "?folder=work", shadowOf((WebView) activity.findViewById(R.id.wv)).getLastLoadedUrl());
    }

    @Test
    public void optionsMenuFollowsTheOpenView() {
        click(R.id.selectbutton);
        // The same Menu object is read again after openDropbox, so its items must change in place
        // when the view changes.
        Menu menu = optionsMenu();
        assertFalse(menu.findItem(R.id.menunewfile).isVisible());
        // On the select menu the back item is titled close, and choosing it removes the menu.
        assertEquals(activity.getString(R.string.menuclose), menu.findItem(R.id.menuback).getTitle());
        shadowOf(activity).clickMenuItem(R.id.menuback);
        idle();
        assertNull(fragmentIn(R.id.fragmenttopcontent, fragment_select_file.class));

        WebView wv = openDropbox();
        assertTrue(menu.findItem(R.id.menunewfile).isVisible());
        assertTrue(menu.findItem(R.id.menureloadpage).isVisible());
        assertEquals(activity.getString(R.string.menuback), menu.findItem(R.id.menuback).getTitle());
        // Reloading from the menu reloads the WebView once rather than loading another URL.
        shadowOf(activity).clickMenuItem(R.id.menureloadpage);
        assertEquals(1, shadowOf(wv).getReloadInvocations());
        shadowOf(activity).clickMenuItem(R.id.menunewfile);
        idle();
        assertNotNull(fragmentIn(R.id.fragmenttopcontent, fragment_select_file.class));
    }

    @Test
    public void webViewMenuButtonListsItsItems() {
        openDropbox();
        // The WebView's own menu button opens a list of three items, reload first and back last;
        // the middle item leads to the select menu.
        click(R.id.wvmenu);
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(list).getItems();
        assertEquals(3, items.length);
        assertEquals(activity.getString(R.string.reloadtext), items[0].toString());
        assertEquals(activity.getString(R.string.menuback), items[2].toString());
        shadowOf(list).clickOnItem(1);
        idle();
        assertNotNull(fragmentIn(R.id.fragmenttopcontent, fragment_select_file.class));
    }

    @Test
    public void backGoesThroughPageHistoryThenViewsThenAsksToExit() {
        // back to the app, the first back only ends the return; the next asks to exit
        controller.pause().resume();
        activity.onBackPressed();
        activity.onBackPressed();
        // The negative button dismisses the exit question and leaves the start screen as it was.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        WebView wv = openDropbox();
        // While the page has history, back goes back inside the WebView; without it, back closes
        // the web view fragment.
        shadowOf(wv).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(wv).getGoBackInvocations());
        shadowOf(wv).setCanGoBack(false);
        activity.onBackPressed();
        idle();
        assertNull(fragmentIn(R.id.fragmentcontent, fragment_bottom_wv.class));

        // On the start screen back asks to exit; the negative button keeps the activity, the
        // positive one finishes it.
        activity.onBackPressed();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void historyReloadsAnEntryWithAnEmptyTitle() {
        click(R.id.selectbutton);
        // A new handler on the activity's fragment manager; an entry with zero ids and an empty
        // title must still reload and leave lastBundleExtraString null.
        ClassFragHistoryHandler history = new ClassFragHistoryHandler(activity.getSupportFragmentManager());
        history.addFragsArr(R.id.fragmenttopcontent, 0, 0, "");
        assertTrue(history.reloadLastFrag());
        assertNull(globals.lastBundleExtraString);
    }

    @Test
    public void busyLockIsReleasedByTheFourthTap() {
        // With the working flag set, the test expects the first four taps on select to be ignored
        // and the fifth to open the menu.
        globals.setWorking(true);
        for (int tap = 0; tap < 4; tap++) {
            click(R.id.selectbutton);
            assertNull(fragmentIn(R.id.fragmenttopcontent, fragment_select_file.class));
        }
        click(R.id.selectbutton);
        assertNotNull(fragmentIn(R.id.fragmenttopcontent, fragment_select_file.class));
    }

    @Test
    public void bannerMovesToTheTopWhileAWebViewIsOpen() {
        // The banner is one AdView that moves between the containers: bottom at start, top while
        // the Dropbox WebView is open, bottom again after back.
        FrameLayout top = activity.findViewById(R.id.containertop);
        FrameLayout bottom = activity.findViewById(R.id.containerbottom);
        assertTrue(bottom.getChildAt(0) instanceof AdView);
        assertEquals(0, top.getChildCount());

        openDropbox();
        assertTrue(top.getChildAt(0) instanceof AdView);
        assertEquals(0, bottom.getChildCount());

        activity.onBackPressed();
        idle();
        assertTrue(bottom.getChildAt(0) instanceof AdView);
        assertEquals(0, top.getChildCount());
    }
}
