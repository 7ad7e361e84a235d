/*
 * Serves a single file under a content URI, so the app reads it as it would a document chosen in
 * Android's chooser. serve keeps the file and its MIME type in statics and returns the URI. query,
 * getType and openFile answer from those statics whatever URI they are given, so only the last
 * served file can be reached; the write operations change nothing.
 */
package org.lorridor.worddoctopdf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;

/** The device's document provider that Android's chooser hands a content URI from. */
public class DocumentProvider extends ContentProvider {
    /**
     * Must match the authority that the tests register with setupContentProvider.
     */
    static final String AUTHORITY = "org.lorridor.worddoctopdf.test.documents";
    static File document;
    static String type;

    static Uri serve(File file, String mimeType) {
        document = file;
        type = mimeType;
        return Uri.parse("content://" + AUTHORITY + "/" + file.getName());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
        cursor.addRow(new Object[] {document.getName()});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return type;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
        // If the file was deleted after serve, opening it throws FileNotFoundException.
        return ParcelFileDescriptor.open(document, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
