package org.lorridor.worddoctopdf;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;

class ClassFileUtilsFuncs {

    private Context activity;

    ClassFileUtilsFuncs(Context act){
        activity = act;
    }

    /**
     * Returns null for any scheme other than file, for a null path, and for a path that is missing
     * or is a directory.
     */
    File validateDownloadedFile(String fileUri){
        Uri uri = Uri.parse(fileUri);
        File returnF = null;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            String filePath = uri.getPath();
            if (filePath != null){
                File file = new File(uri.getPath());
                if (file.exists() && file.isFile()){
                    returnF = file;
                }

            }
        }
        return returnF;
    }

    String getMimeType(Uri uri) {
        String mimeType = null;
        String scheme = uri.getScheme();
        if (scheme == null){
            return mimeType;
        }
        if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cr = activity.getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
        }
        return mimeType;
    }

    /* Checks if external storage is available for read and write */
    static boolean isExternalStorageWritable() {
        // A read-only mount reports MEDIA_MOUNTED_READ_ONLY, so only MEDIA_MOUNTED counts as
        // writable.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }


}
