package org.lorridor.worddoctopdf;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import converter.ConverterSite;

import droidninja.filepicker.FilePickerActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Starts MainActivity as Android does and gives the tests the device's part. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    ConverterSite site;

    @Before
    public void startApp() throws Exception {
        site = new ConverterSite(80);
        // each test is a new process: FileProvider's roots are found anew for this test's storage
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // process-wide statics outlive an activity, as in one Android process
        globals.returntolast = globals.STATUS_EMPTY_FRAG_CONTAINER;
        globals.setWorking(false);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.setAsyncRunningStatus(false);
        idle();
    }

    @After
    public void stopSite() {
        site.stop();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void click(int id) {
        View view = activity.findViewById(id);
        view.performClick();
        idle();
    }

    /** Runs the service the app last started, on its own worker thread as Android would. */
    static <T extends Service> T runStartedService(Class<T> type) {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return Robolectric.buildService(type, started).create().startCommand(0, 1).get();
    }

    /** Delivers what the main thread is sent until done holds, for ten seconds at most. */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        idle();
    }

    <T> T fragmentIn(int container, Class<T> type) {
        Object fragment = activity.getSupportFragmentManager().findFragmentById(container);
        return type.isInstance(fragment) ? type.cast(fragment) : null;
    }

    /** The options menu, as the action bar holds it. */
    Menu optionsMenu() {
        Toolbar bar = activity.getWindow().getDecorView().findViewById(androidx.appcompat.R.id.action_bar);
        return bar.getMenu();
    }

    static String lastDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    static File externalFile(String path, byte[] content) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }

    static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Opens the select menu and taps one of its browsers with the storage permission granted. */
    ShadowActivity.IntentForResult openBrowser(int button) {
        grantStorage();
        click(R.id.selectbutton);
        click(button);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /**
     * Picks external storage's Documents/report.docx with the app's file browser, hands the pick
     * back to the app and runs ServiceSave, which leads to the page options. Returns the picker.
     */
    FilePickerActivity importDocument(byte[] content) throws Exception {
        externalFile("Documents/report.docx", content);
        ShadowActivity.IntentForResult request = openBrowser(R.id.custombrowserbtn);
        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, request.intent).setup().get();
        ListView list = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).equals("Documents/report.docx")) {
                shadowOf(list).performItemClick(i);
            }
        }
        shadowOf(activity).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        runStartedService(ServiceSave.class);
        waitUntil(this::onPageOptions);
        return picker;
    }

    boolean onPageOptions() {
        return fragmentIn(R.id.fragmentcontent, fragment_bottom_select_page_options.class) != null;
    }

    File savedCopy(String name) {
        return new File(new File(activity.getFilesDir(), activity.getString(R.string.tmpFolderName)), name);
    }

    String saved(int key) {
        return activity.readString(activity.getString(key));
    }

    /** Taps the upload button and runs ServiceUpload until the app leaves the upload view. */
    void upload() throws Exception {
        click(R.id.uploadbutton);
        runStartedService(ServiceUpload.class);
        waitUntil(() -> fragmentIn(R.id.fragmenttopcontent, fragment_upload.class) == null);
    }

    /** Imports a document and uploads it; returns the WebView showing the conversion page. */
    WebView openConversionPage() throws Exception {
        importDocument("doc".getBytes());
        upload();
        return activity.findViewById(R.id.wv);
    }

    static boolean open(WebView wv, String url) {
        return shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, url);
    }
}
