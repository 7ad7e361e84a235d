package org.lorridor.worddoctopdf;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

/**
 * File and MIME helpers: they read display names through a ContentResolver, map between MIME types
 * and extensions, build cleaned-up lowercase base names, and build paths under a subdirectory of
 * the app's private files directory. createTmpFile relies on createTmpDir, which makes the
 * directory when needed and returns null if mkdirs fails. getSafeFilename chains Uri.fromFile, the
 * URI's last path segment and makeSafeFileName.
 */
class ClassSaveServiceFileFuncs {

    Context context;

    ClassSaveServiceFileFuncs(Context cont){
        context = cont;
    }

    private Uri getTheUri(File file){
        return Uri.fromFile(file);
    }

    /**
     * Returns "" when the query gives no cursor, no row or no DISPLAY_NAME column.
     */
    String queryFileName(ContentResolver resolver, Uri uri){
        String theFileName = "";
        Cursor cursor = resolver.query(uri, null, null, null, null);
        if (cursor != null) {
            int nameField = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            if (cursor.moveToFirst() && nameField > -1) {
                theFileName = cursor.getString(nameField);
            }
            cursor.close();
        }
        return theFileName;
    }

    Uri getUriFromFile(File file){
        return Uri.fromFile(file);
    }

    /**
     * List.contains compares with equals, so a null searchVal matches a null element.
     */
    boolean doesArrayContain(String[] array, String searchVal){
        return Arrays.asList(array).contains(searchVal);
    }

    /**
     * Only the map's values are searched, not its keys.
     */
    boolean doesHashContain(Map<String, String> searchHash, String searchVal){
        return searchHash.containsValue(searchVal);
    }

    /**
     * Steps: every character other than a letter, digit, dot or underscore becomes '-'; the
     * extension is dropped; runs of '-' collapse; the result is lowercased. "Report (1).docx"
     * becomes "Report--1-.docx", then keeps part one "Report--1-", then collapses to "report-1-".
     * With more than two dot parts, all parts but the last are joined with no dots and one
     * trailing '-' is stripped, so "My File.v2.PDF" gives "my-filev2". A lone "-" falls back to
     * toDefault, and ".hidden" gives an empty string.
     */
    String makeSafeFileName(String fname, String toDefault){
        fname = fname.replaceAll("[^a-zA-Z0-9._]", "-");
        if (fname.contains(".")){
            String [] dotArr = fname.split("\\.");
            if (dotArr.length == 2){
                fname = dotArr[0];
            } else {
                StringBuilder finalName = new StringBuilder();
                int counter = 0;
                for(String str: dotArr) {
                    if (counter < dotArr.length - 1){
                        finalName.append(str);
                    }
                    counter++;
                }
                fname = finalName.toString().replaceAll("-$", "");
            }
        }
        fname = fname.replaceAll("-+", "-");
        if (fname.equals("-")){
            fname = toDefault;
        }
        fname = fname.toLowerCase();
        return fname;
    }

    /**
     * Prefix "a." with ext "pdf" first gives "a..pdf", and replace turns each ".." into "." to
     * give "a.pdf".
     */
    String createTmpFilename(String prefix, String fileext){
        String TmpFilename = prefix + "." + fileext;
        TmpFilename = TmpFilename.replace("..", ".");
        return TmpFilename;
    }

    private File getTmpDirPath(Context activity) {
        return activity.getFilesDir();
    }

    /**
     * An existing path is reused as it is; null is returned only when mkdirs reports failure.
     */
    private File createTmpDir(String thedir) {
        File tmpAppDir = new File(getTmpDirPath(context), thedir);
        boolean success = true;
        if (!tmpAppDir.exists()) {
            success = tmpAppDir.mkdirs();
        }
        if (!success) {
            return null;
        }
        return tmpAppDir;
    }

    /**
     * Returns the key of the first entry whose value equals mimeType, or "" when none does.
     * HashMap iteration order is not fixed, so when several keys share that value, which one is
     * returned is not fixed either.
     */
    String getExtensionFromMimeMap(Map<String, String> mimes, String mimeType){
        String ext = "";
        for(Map.Entry<String, String> entry: mimes.entrySet()){
            if (entry.getValue().equals(mimeType)){
                ext = entry.getKey();
                break;
            }
        }
        return ext;
    }

    String getExtensionFromFile(File file){
        return getExtensionFromUri(getTheUri(file).toString());
    }

    String getExtFromMime(String mimeType){
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
    }

    String getExtensionFromUri(String uri){
        return MimeTypeMap.getFileExtensionFromUrl(uri);
    }

    /**
     * Returns "" for a null or empty mimeType. MimeTypeMap returns null for a type it does not
     * know, so the result can still be null.
     */
    String getExtensionFromMime(String mimeType){
        String extension = "";
        if (mimeType != null && !mimeType.isEmpty()){
            extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        }
        return extension;
    }

    String getFileNameFromUri(Uri uri){
        return uri.getLastPathSegment();
    }

     String getMimeType(Uri uri) {
        String mimeType = null;
        String scheme = uri.getScheme();
        if (scheme == null){
            return mimeType;
        }
        if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cr = context.getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
        }
        return mimeType;
    }

    /**
     * Returns null for a null or empty string, or when the parsed URI's last path segment is
     * empty. Otherwise the File is built from the string exactly as given, not from the URI's
     * path.
     */
    File customGetFile(String vidFile){
        if (vidFile == null || vidFile.isEmpty()){
            return null;
        }
        Uri vidUri = Uri.parse(vidFile);
        if (getFileNameFromUri(vidUri).isEmpty()){
            return null;
        }
        return new File(vidFile);
    }

    /**
     * Returns a path inside the subdirectory without creating the file on disk. It returns null
     * only when the directory could not be made.
     */
    File createTmpFile(String fname, String tmpDir) {

        File tmpDirPath = createTmpDir(tmpDir);
        File tmpFile = null;

        if (tmpDirPath != null) {
            tmpFile = new File(tmpDirPath, fname);
        }

        if (tmpFile != null) {
            return tmpFile;
        } else {
            return null;
        }
    }

    String getSafeFilename(File file,  String toDefault){
        Uri fileUri = getTheUri(file);
        String fname = getFileNameFromUri(fileUri);
        return makeSafeFileName(fname, toDefault);
    }
}
