/*
 * Follows the conversion page's download link through Android's DownloadManager to the
 * download-complete view and the last-file entry. startDownload opens the conversion page and taps
 * the link. finishDownload then acts out the device's side: it fetches the PDF from the converter
 * site into the app's chosen destination, sets the request's status and runs ServiceDownload until
 * the download view closes. request looks up the id the app saved in its preferences, so it only
 * works after the app has enqueued its own download.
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
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

/** Downloading the PDF, the download-complete view and the last file. */
public class DownloadTest extends AppTestBase {
    static final String LINK = "http://localhost/download-pdf?upload=1&filename=report";
    /**
     * Set in startDownload; request and finishDownload need startDownload to have run first.
     */
    DownloadManager downloads;

    /** Opens the conversion page and taps its download link. */
    void startDownload() throws Exception {
        WebView wv = openConversionPage();
        // a device's public folders lie in its external storage, which is mounted
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        downloads = activity.getSystemService(DownloadManager.class);
        // the shadow's ids start at 0, which the app reads as a failed start
        downloads.enqueue(new DownloadManager.Request(Uri.parse("http://localhost/")));
        assertTrue(open(wv, LINK));
        idle();
    }

    /** The request of the download the app follows now. */
    DownloadManager.Request request() {
        // The id comes from the preferences the app writes when it enqueues, so this is always the
        // app's latest download.
        return shadowOf(downloads).getRequest(activity.readLong(activity.getString(R.string.savedownloadid)));
    }

    void restart() {
        // Finishing and then driving pause, stop and destroy ends the activity fully; the new one
        // starts from the saved preferences and the process-wide statics alone.
        activity.finish();
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    static String lastDialogTitle() {
        // Call it only after a dialog has been shown; with none, getLatestAlertDialog gives null.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    /** The device's part: the DownloadManager fetches the file and reports the status. */
    File finishDownload(int status) throws Exception {
        File destination = new File(shadowOf(request()).getDestination().getPath());
        destination.getParentFile().mkdirs();
        // The same address the app asked to download, so the saved bytes are the converter site's
        // PDF.
        try (InputStream pdf = new URL(LINK).openStream()) {
            Files.write(destination.toPath(), pdf.readAllBytes());
        }
        // The status is set before the service runs, so its first look at the download already
        // sees the final state.
        shadowOf(request()).setStatus(status);
        runStartedService(ServiceDownload.class);
        waitUntil(() -> fragmentIn(R.id.fragmenttopcontent, fragment_download.class) == null);
        return destination;
    }

    File downloadPdf() throws Exception {
        startDownload();
        return finishDownload(DownloadManager.STATUS_SUCCESSFUL);
    }

    void registerApp(String action, String mimeType) throws Exception {
        // Adds an outside activity with an intent filter, so the package manager can find a
        // handler; with a null mimeType the filter matches the action alone.
        ComponentName app = new ComponentName("org.example.viewer", "org.example.viewer.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (mimeType != null) {
            filter.addDataType(mimeType);
        }
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    @Test
    public void downloadLinkSavesThePdfAndOpensDownloadComplete() throws Exception {
        File pdf = downloadPdf();

        assertEquals("report.pdf", pdf.getName());
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), pdf.getParentFile());
        // The last file is saved as the file URI's string form.
        assertEquals(Uri.fromFile(pdf).toString(), saved(R.string.savenamelastdownloadedfile));
        assertNotNull(fragmentIn(R.id.fragmenttopcontent, fragment_download_complete.class));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.viewdownloadbutton).getVisibility());
    }

    @Test
    public void downloadCompleteOpensSharesAndShowsDownloads() throws Exception {
        File pdf = downloadPdf();
        registerApp(Intent.ACTION_VIEW, "application/pdf");
        registerApp(DownloadManager.ACTION_VIEW_DOWNLOADS, null);

        click(R.id.viewdownloadbutton);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The view intent's URI, read through the app's content resolver, must give back exactly
        // the downloaded bytes.
        try (InputStream in = activity.getContentResolver().openInputStream(view.getData())) {
            assertArrayEquals(Files.readAllBytes(pdf.toPath()), in.readAllBytes());
        }

        click(R.id.sharedownloadbutton);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Sharing goes through a chooser whose wrapped ACTION_SEND carries the same URI as the
        // view intent, as EXTRA_STREAM.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(view.getData(), share.getParcelableExtra(Intent.EXTRA_STREAM));

        click(R.id.viewindownloadsbutton);
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(activity).getNextStartedActivity().getAction());

        // closing returns to the conversion page
        click(R.id.closedownloadbutton);
        assertNotNull(fragmentIn(R.id.fragmentcontent, fragment_bottom_wv.class));
    }

    @Test
    public void lastFileReopensTheDownloadedPdfWhileItExists() throws Exception {
        File pdf = downloadPdf();
        restart();
        assertTrue(optionsMenu().findItem(R.id.menulastfile).isVisible());
        // asked for over the open select menu, the last file waits and back still closes the menu
        click(R.id.selectbutton);
        shadowOf(activity).clickMenuItem(R.id.menulastfile);
        activity.onBackPressed();
        idle();
        assertNull(fragmentIn(R.id.fragmenttopcontent, fragment_select_file.class));
        // The main screen's last-file button opens the download-complete view for the saved file.
        click(R.id.lastfilebtn);
        assertNotNull(fragmentIn(R.id.fragmenttopcontent, fragment_download_complete.class));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sharedownloadbutton).getVisibility());
        click(R.id.closedownloadbutton);

        // a file deleted since offers neither open nor share, and then no last file at all
        pdf.delete();
        click(R.id.lastfilebtn);
        assertEquals(View.GONE, activity.findViewById(R.id.viewdownloadbutton).getVisibility());
        click(R.id.closedownloadbutton);
        assertEquals(View.GONE, activity.findViewById(R.id.lastfilebtn).getVisibility());
        assertFalse(optionsMenu().findItem(R.id.menulastfile).isVisible());
    }

    @Test
    public void failedAndCancelledDownloadsShowTheirErrorAndReturnToConversionPage() throws Exception {
        startDownload();
        finishDownload(DownloadManager.STATUS_FAILED);
        assertEquals(activity.getString(R.string.downloadfailedtitle), lastDialogTitle());
        // After the failure dialog the conversion page is shown again, and its WebView is reached
        // through that fragment.
        WebView wv = fragmentIn(R.id.fragmentcontent, fragment_bottom_wv.class).getView().findViewById(R.id.wv);

        assertTrue(open(wv, LINK));
        idle();
        // A running status keeps the service polling, so the download view stays open with its
        // cancel button.
        shadowOf(request()).setStatus(DownloadManager.STATUS_RUNNING);
        ServiceDownload service = runStartedService(ServiceDownload.class);
        View cancel = activity.findViewById(R.id.canceldownloadbutton);
        // The cancel button only works once it has a listener, so the wait ends when the download
        // view is ready.
        waitUntil(cancel::hasOnClickListeners);
        click(R.id.canceldownloadbutton);
        assertEquals(activity.getString(R.string.downloadcancelledtitle), lastDialogTitle());
        assertNotNull(fragmentIn(R.id.fragmentcontent, fragment_bottom_wv.class));
        // the service ends once it finds the download gone; left polling, it would report into
        // the next test
        waitUntil(() -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void deniedPermissionAndMissingViewersShowTheirErrors() throws Exception {
        WebView wv = openConversionPage();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(open(wv, LINK));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The denial is fed back with the request code and permissions the app itself asked with.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals(activity.getString(R.string.errorgettingfilepermissions), lastDialogMessage());

        // downloadPdf imports again through openBrowser, which grants the storage permission, so
        // this download goes ahead.
        downloadPdf();
        // No viewer is registered in this test, so opening the PDF and showing the downloads both
        // end in their error dialogs.
        click(R.id.viewdownloadbutton);
        assertEquals(activity.getString(R.string.erroropeningpdftext), lastDialogMessage());
        click(R.id.viewindownloadsbutton);
        assertEquals(activity.getString(R.string.errordownloadfoldertext), lastDialogMessage());
    }
}
