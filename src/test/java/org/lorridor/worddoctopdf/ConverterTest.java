/*
 * Drives the app from an imported document through the page options and the upload to the
 * conversion page's WebView. It checks what the converter site on port 80 receives and how each
 * failure lands back on the page options or the offline view. Each test starts from AppTestBase's
 * fresh activity and site, runs started services by hand and drains the main looper with idle or
 * waitUntil, so asserts only see UI work already delivered. Tests that stop the site to put their
 * own HttpServer on port 80 end by assigning a new ConverterSite, so the after-test stop acts on a
 * running site.
 */
package org.lorridor.worddoctopdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import converter.ConverterSite;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Page options, upload to the converter stand-in and the conversion page. */
public class ConverterTest extends AppTestBase {
    @Test
    public void pageOptionsAreSavedAndRestoredWhenTheViewOpensAgain() throws Exception {
        importDocument("doc".getBytes());
        // The choices are written to the preferences as they are made, before any upload, which is
        // why saved can read them straight away.
        click(R.id.radiolandscape);
        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(2);
        idle();
        assertEquals("landscape", saved(R.string.savepageorientation));
        assertEquals("a5", saved(R.string.savepagesizesettings));

        // Rebuilding the fragment makes the checks below read widget state restored from the saved
        // preferences, not state left over from the clicks above.
        activity.reloadFrag();
        idle();
        assertTrue(((RadioButton) activity.findViewById(R.id.radiolandscape)).isChecked());
        assertEquals(2, ((Spinner) activity.findViewById(R.id.spinner)).getSelectedItemPosition());
    }

    @Test
    public void uploadSendsDocumentWithOptionsAndOpensConversionPage() throws Exception {
        byte[] content = "word document body".getBytes();
        importDocument(content);
        click(R.id.radiolandscape);
        // The spinner is left untouched, so the page size sent is the default "a4"; the filename
        // arrives as report.docx without its extension.
        upload();

        ConverterSite.Upload received = site.uploads.get(0);
        assertArrayEquals(content, received.data);
        assertEquals("landscape", received.orientation);
        assertEquals("a4", received.pageSize);
        assertEquals("report", received.filename);
        assertNotNull(fragmentIn(R.id.fragmentcontent, fragment_bottom_wv.class));
        WebView wv = activity.findViewById(R.id.wv);
        assertEquals("http://localhost?upload=1&step=convert", shadowOf(wv).getLastLoadedUrl());
    }

    @Test
    public void uploadErrorsReturnToPageOptions() throws Exception {
        importDocument("doc".getBytes());

        // With the saved orientation gone, the upload stops before any service starts, so a plain
        // click is enough here instead of upload().
        PreferenceManager.getDefaultSharedPreferences(activity).edit().remove(activity.getString(R.string.savepageorientation)).commit();
        click(R.id.uploadbutton);
        assertEquals(activity.getString(R.string.errorsettingpageoptions), lastDialogMessage());
        assertTrue(onPageOptions());

        // Truncating the saved copy to zero bytes gives the empty-file error; the copy is refilled
        // below so the later uploads get past that check.
        new FileOutputStream(savedCopy("tmpfile.docx")).close();
        upload();
        assertEquals(activity.getString(R.string.erroremptyfile), lastDialogMessage());
        assertTrue(onPageOptions());
        Files.write(savedCopy("tmpfile.docx").toPath(), "doc".getBytes());

        site.stop();
        // Port 80 is freed and bound again on loopback by a server that answers status 200 with a
        // body that begins "Error:". The app still shows that body as the error, so a 200 status
        // alone does not count as success.
        HttpServer busy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        busy.createContext("/", exchange -> {
            byte[] answer = "Error: the converter is busy".getBytes();
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        busy.start();
        upload();
        // The server is stopped once this upload has finished, so the next upload finds nothing
        // listening.
        busy.stop(0);
        assertEquals("Error: the converter is busy", lastDialogMessage());
        assertTrue(onPageOptions());

        // no converter to reach: a failed upload
        upload();
        // With nothing on port 80 the connection itself fails, which gives the generic upload
        // error rather than a message from the server.
        assertEquals(activity.getString(R.string.errorupload), lastDialogMessage());
        assertTrue(onPageOptions());
        // Reassigned so the after-test stop has a live site to stop.
        site = new ConverterSite(80);
    }

    @Test
    public void cancelStopsTheUploadAndReturnsToPageOptions() throws Exception {
        importDocument("doc".getBytes());
        site.stop();
        // received fires once the request body has been read in full, which proves the upload is
        // in flight; answer holds back the reply until after the cancel.
        CountDownLatch received = new CountDownLatch(1);
        CountDownLatch answer = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        slow.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            received.countDown();
            try {
                // This blocks the server's handler thread; if it is interrupted, the handler
                // returns without replying.
                answer.await();
            } catch (InterruptedException e) {
                return;
            }
            byte[] page = "?upload=1&step=convert".getBytes();
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        slow.start();

        click(R.id.uploadbutton);
        ServiceUpload service = runStartedService(ServiceUpload.class);
        // The wait is bounded at ten seconds; idle then delivers the progress that shows the
        // cancel button.
        received.await(10, TimeUnit.SECONDS);
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.canceluploadbutton).getVisibility());
        // Clearing the broadcasts here makes the emptiness check below see only what the service
        // sends after the cancel.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        click(R.id.canceluploadbutton);
        assertEquals(activity.getString(R.string.erroruploadcancelled), lastDialogMessage());
        assertTrue(onPageOptions());

        // Releasing the reply lets the service's request complete after the cancel; the service
        // must then stop itself without reporting a result.
        answer.countDown();
        waitUntil(() -> shadowOf(service).isStoppedBySelf());
        slow.stop(0);
        // the stopped service reports nothing, and the app stays on the page options
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
        assertTrue(onPageOptions());
        assertNull(fragmentIn(R.id.fragmentcontent, fragment_bottom_wv.class));
        site = new ConverterSite(80);
    }

    @Test
    public void uploadWithoutNetworkOpensOfflineView() throws Exception {
        importDocument("doc".getBytes());
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means the app sees no connection; it checks this before any
        // service starts, so none is run.
        shadowOf(cm).setActiveNetworkInfo(null);
        click(R.id.uploadbutton);
        assertNotNull(fragmentIn(R.id.fragmenttopcontent, fragment_internet_unavailable.class));
        assertEquals(activity.getString(R.string.internetdowntext), lastDialogMessage());
    }

    @Test
    public void conversionPageDownloadLinkStartsDownloadAndChooserReturnsToSelectMenu() throws Exception {
        WebView wv = openConversionPage();
        // With the permission denied, the download link leads to a permission request instead of a
        // download; the test expects request code 8.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // true means the app handles the address itself and the WebView does not load it.
        assertTrue(open(wv, "http://localhost/download-pdf?upload=1&filename=report"));
        assertEquals(8, shadowOf(activity).getLastRequestedPermission().requestCode);

        // The #_chooser address returns to the select menu and removes the conversion page.
        assertTrue(open(wv, "http://localhost/#_chooser"));
        idle();
        assertNotNull(fragmentIn(R.id.fragmenttopcontent, fragment_select_file.class));
        assertNull(fragmentIn(R.id.fragmentcontent, fragment_bottom_wv.class));
    }

    @Test
    public void conversionPageRules() throws Exception {
        WebView wv = openConversionPage();
        String page = "http://localhost?upload=1&step=convert";

        // A page on another host opens in an outside app through ACTION_VIEW and is not loaded in
        // the WebView.
        assertTrue(open(wv, "https://example.org/help"));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://example.org/help", outside.getDataString());
        // a foreign page whose address names the site opens outside too
        assertTrue(open(wv, "https://example.org/help?from=localhost"));
        assertEquals("https://example.org/help?from=localhost", shadowOf(activity).getNextStartedActivity().getDataString());

        // Addresses on the site return false so the WebView loads them; the options step also
        // saves its address under savefileafteruploadurl.
        assertFalse(open(wv, "http://localhost/?upload=1&step=options"));
        assertEquals("http://localhost/?upload=1&step=options", saved(R.string.savefileafteruploadurl));
        assertFalse(open(wv, "http://localhost/pdf-saver/report.pdf"));

        // #reload_url loads the conversion page address again rather than the link itself.
        assertTrue(open(wv, "http://localhost/#reload_url"));
        assertEquals(page, shadowOf(wv).getLastLoadedUrl());

        // an error page under "/file" shows its error instead of closing silently
        assertTrue(open(wv, "http://localhost/file?error=Conversion+failed"));
        idle();
        assertEquals("Conversion failed", lastDialogMessage());
        // After the error dialog the app is back on the select menu.
        assertNotNull(fragmentIn(R.id.fragmenttopcontent, fragment_select_file.class));
    }

    @Test
    public void conversionPageLoadErrorOpensOfflineViewWithItsText() throws Exception {
        WebView wv = openConversionPage();
        // an image of the page that fails to load leaves the page shown
        WebResourceRequest image = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("isForMainFrame") ? false : null);
        // A failed subresource of the page, reported through the request-based callback; the page
        // stays shown.
        shadowOf(wv).getWebViewClient().onReceivedError(wv, image, new WebResourceError() {
            @Override
            public int getErrorCode() {
                return -2;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        });
        idle();
        assertNull(fragmentIn(R.id.fragmenttopcontent, fragment_internet_unavailable.class));

        // The older callback gives no frame information, so this error counts as the page's own
        // failure and opens the offline view with the description appended after a blank line.
        shadowOf(wv).getWebViewClient().onReceivedError(wv, -2, "net::ERR_CONNECTION_REFUSED", "http://localhost/");
        idle();
        assertNotNull(fragmentIn(R.id.fragmenttopcontent, fragment_internet_unavailable.class));
        TextView text = activity.findViewById(R.id.webviewerrordesc);
        assertTrue(text.getText().toString().endsWith("\n\nnet::ERR_CONNECTION_REFUSED"));

        // Try again loads the conversion page address again.
        click(R.id.webviewtryagainbtn);
        assertEquals("http://localhost?upload=1&step=convert", shadowOf((WebView) activity.findViewById(R.id.wv)).getLastLoadedUrl());
    }
}
