/*
 * Covers the ways a document enters the app: its own file browser and Android's chooser, served
 * here through DocumentProvider, along with each way a pick can fail. A successful pick runs
 * ServiceSave, which copies the document to tmpfile.docx in the app's temp folder and opens the
 * page options. Failures leave the app on the select menu with an error dialog. Chooser tests
 * register DocumentProvider first, so the content URI in the result can be resolved.
 */
package org.lorridor.worddoctopdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import droidninja.filepicker.FilePickerActivity;

import java.io.File;
import java.nio.file.Files;

public class ImportTest extends AppTestBase {
    /**
     * The MIME type the provider reports for Word documents, which the app accepts.
     */
    static final String DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";

    @Test
    public void documentPickedWithCustomBrowserIsCopiedAndLeadsToPageOptions() throws Exception {
        byte[] content = "word document".getBytes();
        // A file that is not a document sits beside report.docx; the one-entry list below shows
        // the browser leaves it out.
        externalFile("Documents/notes.txt", new byte[] {1});
        FilePickerActivity picker = importDocument(content);

        ListView list = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, list.getCount());
        assertTrue(onPageOptions());
        assertArrayEquals(content, Files.readAllBytes(savedCopy("tmpfile.docx").toPath()));
    }

    @Test
    public void documentChosenWithAndroidChooserLeadsToPageOptions() throws Exception {
        Robolectric.setupContentProvider(DocumentProvider.class, DocumentProvider.AUTHORITY);
        byte[] content = "letter".getBytes();
        // an earlier import's copy is replaced, not added to
        savedCopy("tmpfile.docx").getParentFile().mkdirs();
        Files.write(savedCopy("tmpfile.docx").toPath(), "earlier document".getBytes());
        Uri chosen = DocumentProvider.serve(externalFile("Download/letter.docx", content), DOCX);
        ShadowActivity.IntentForResult request = openBrowser(R.id.androidbrowserbtn);
        // The chooser request wraps an ACTION_GET_CONTENT intent as its EXTRA_INTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());

        // The pick is handed back the way the chooser would, as an OK result whose data is the
        // provider's URI.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(chosen));
        runStartedService(ServiceSave.class);
        waitUntil(this::onPageOptions);

        assertTrue(onPageOptions());
        assertArrayEquals(content, Files.readAllBytes(savedCopy("tmpfile.docx").toPath()));
    }

    @Test
    public void refusedTypeCancelledPickAndDeniedPermissionEndInTheirErrors() throws Exception {
        // a PDF from the chooser: the error names its type and the allowed ones
        Robolectric.setupContentProvider(DocumentProvider.class, DocumentProvider.AUTHORITY);
        // Served with a PDF type; the expected message below names ".pdf" along with the types the
        // app accepts.
        Uri chosen = DocumentProvider.serve(externalFile("Download/scan.pdf", "pdf".getBytes()), "application/pdf");
        ShadowActivity.IntentForResult request = openBrowser(R.id.androidbrowserbtn);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(chosen));
        runStartedService(ServiceSave.class);
        waitUntil(() -> fragmentIn(R.id.fragmenttopcontent, fragment_select_file.class) != null);
        assertEquals("The file type .pdf is not supported. Please choose a .doc, .docx, or .odt file.", lastDialogMessage());
        assertNotNull(fragmentIn(R.id.fragmenttopcontent, fragment_select_file.class));

        // a document gone before it is read
        File gone = externalFile("Download/gone.docx", "doc".getBytes());
        chosen = DocumentProvider.serve(gone, DOCX);
        // Deleting the file after serve makes the provider's openFile fail, so ServiceSave reports
        // the file as empty.
        gone.delete();
        // The previous error left the select menu open, so its button can be tapped directly.
        click(R.id.androidbrowserbtn);
        request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(chosen));
        runStartedService(ServiceSave.class);
        waitUntil(() -> fragmentIn(R.id.fragmenttopcontent, fragment_select_file.class) != null);
        assertEquals(activity.getString(R.string.errorsystemfileempty), lastDialogMessage());
        assertNotNull(fragmentIn(R.id.fragmenttopcontent, fragment_select_file.class));
        assertFalse(onPageOptions());

        // a cancelled picker
        click(R.id.custombrowserbtn);
        request = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled pick with no data gives the same error message as the missing file above.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(activity.getString(R.string.errorsystemfileempty), lastDialogMessage());
        assertNotNull(fragmentIn(R.id.fragmenttopcontent, fragment_select_file.class));

        // the storage permission refused
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(R.id.custombrowserbtn);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals(activity.getString(R.string.errorgettingfilepermissions2), lastDialogMessage());
    }
}
