/*
 * Wraps the system DownloadManager to queue a download into the public Downloads directory, cancel
 * it, and hand progress tracking to ServiceDownload by starting it with the download id.
 * startDownload builds the request, names the saved file and the notification from a URL parameter
 * looked up through the listener, and passes the new id back through the listener's setDownloadId.
 * Callers keep that id and pass it to cancelDownload, resumeProgress and getDownloadProgress. The
 * int codes that startDownload returns and that downloadFinished receives are read by
 * getDownloadMsg and getDownloadMsgReason, which map them, along with DownloadManager status and
 * reason codes, to string resource ids.
 */
package org.lorridor.worddoctopdf;

import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.util.HashMap;
import java.util.Map;

class ClassDownloadFile {

    /**
     * System download service from the context; every method that uses it checks it for null
     * first.
     */
    private DownloadManager doDownloadService;
    private Context context;
    /**
     * Receives the new download id, the cancel result and URL-parameter lookups. When it is null,
     * getDefaults returns an empty map, so the default names are used and the new id is not
     * reported anywhere.
     */
    private ListenerDownloadProgress downloadfraglistener;
    /**
     * Extension that getDefaults stores as "originalExt". startDownload uses it only to change the
     * suffix shown in the notification title; the saved filename keeps its own extension.
     */
    private String readtmpFileNameSaveInApp;

    ClassDownloadFile(Context act, ListenerDownloadProgress downloadfraglistener, String readtmpFileNameSaveInApp) {
        this.doDownloadService = (DownloadManager) act.getSystemService(Context.DOWNLOAD_SERVICE);
        this.context = act;
        this.downloadfraglistener = downloadfraglistener;
        this.readtmpFileNameSaveInApp = readtmpFileNameSaveInApp;
    }

    /**
     * Ids of zero or below are ignored. For a positive id the listener is told
     * USER_CANCELLED_DOWNLOAD even when the service is null and nothing was removed.
     */
    void cancelDownload(long currentDownloadId) {

        if (currentDownloadId <= 0L) {
            return;
        }

        if (doDownloadService != null) {
            doDownloadService.remove(currentDownloadId); //cancel download
        }

        if (downloadfraglistener != null) {
            downloadfraglistener.downloadFinished(globals.USER_CANCELLED_DOWNLOAD);
        }

        return;

    }

    /**
     * Uses PendingIntent.getService with FLAG_NO_CREATE as a probe, since it returns null when no
     * matching PendingIntent exists. Only in that case is ServiceDownload started with the id;
     * otherwise nothing is done.
     */
    void resumeProgress(long currentDownloadId) {
        if (doDownloadService == null) {
            return;
        }
        if (currentDownloadId > 0L) {
            Intent i = new Intent(context, ServiceDownload.class);

            PendingIntent pending = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_NO_CREATE);
            if (pending == null) {
                i.putExtra(ServiceDownload.DOWNLOAD_ID, currentDownloadId);
                context.startService(i);
            }  //do nothing progress is already being tracked

        }
    }

    /**
     * Unlike resumeProgress there is no probe: every positive id starts ServiceDownload again with
     * that id.
     */
    void getDownloadProgress(Long currentDownloadId) {

        if (doDownloadService == null) {
            return;
        }

        if (currentDownloadId > 0L) {
            Intent progressintent = new Intent(context, ServiceDownload.class);
            progressintent.putExtra(ServiceDownload.DOWNLOAD_ID, currentDownloadId);
            context.startService(progressintent);
        }
    }

    /**
     * Returns UNABLE_TO_START_DOWNLOAD for a null URL, a null service, a zero id or any exception,
     * NO_SD_CARD_DOWNLOAD when external storage is not mounted, and SUCCESS_START once the request
     * is queued.
     */
    int startDownload(String rawUrl) {
        if (rawUrl == null) {
            return globals.UNABLE_TO_START_DOWNLOAD;
        }
        if (!ClassFileUtilsFuncs.isExternalStorageWritable()) {
            return globals.NO_SD_CARD_DOWNLOAD;
        }
        try {
            Uri downloadUri = Uri.parse(rawUrl);
            // The map is empty when there is no listener or the URL has no filename parameter. In
            // that case the resource defaults below stay in place for both the title and the
            // filename.
            Map<String, String> filedefaults = getDefaults(downloadUri);
            DownloadManager.Request request = new DownloadManager.Request(downloadUri);
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            request.setAllowedOverRoaming(false);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            String downloadingfiletext = context.getString(R.string.downloadingfiletext);
            String filename = context.getString(R.string.default_filename_download);
            if (filedefaults != null && filedefaults.size() > 0) {
                if (filedefaults.containsKey("serviceName")) {
                    String currserviceName = filedefaults.get("serviceName");
                    // The suffix swap needs both a dot in the name and a stored extension. For
                    // example, "abc.pdf" with originalExt "docx" splits into ["abc","pdf"] and
                    // becomes "abc.docx". String.replace changes every occurrence of ".pdf", not
                    // just the last one.
                    if (currserviceName != null && currserviceName.contains(".") && filedefaults.containsKey("originalExt")) {
                        String[] split = currserviceName.split("\\.");
                        String fExt = filedefaults.get("originalExt");
                        if (fExt != null && !fExt.isEmpty() && split.length > 0) {
                            currserviceName = currserviceName.replace("." + split[split.length - 1], "." + fExt );
                        }
                    }
                    // Only the notification title uses the changed name; filename below still
                    // comes from the unchanged "fileName" entry.
                    downloadingfiletext = context.getString(R.string.file_download_file_type) + ": " + currserviceName;
                }
                if (filedefaults.containsKey("fileName")) {
                    filename = filedefaults.get("fileName");
                }
            }
            request.setTitle(downloadingfiletext);
            request.setDescription(context.getString(R.string.downloadingtext) + " " + filename);
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setMimeType(context.getString(R.string.download_file_mime));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                request.setRequiresDeviceIdle(false);
            }
            request.setVisibleInDownloadsUi(true);
            // The file is saved under the public Downloads directory, using either the resource
            // default name or the "fileName" entry.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
            if (doDownloadService != null) {
                long downloadId = doDownloadService.enqueue(request);
                // A zero id counts as a failure. Any other id is passed to the listener, which is
                // how callers later reach cancel and progress.
                if (downloadId == 0L) {
                    return globals.UNABLE_TO_START_DOWNLOAD;
                } else {
                    if (downloadfraglistener != null) {
                        downloadfraglistener.setDownloadId(downloadId);
                    }
                    return globals.SUCCESS_START; //download enqueued
                }
            } else {
                return globals.UNABLE_TO_START_DOWNLOAD;
            }

        } catch (Exception ex) {
            // Exceptions from Uri parsing, request building or enqueue all give the same code, so
            // the caller cannot tell them apart.
            return globals.UNABLE_TO_START_DOWNLOAD;
        }
    }

    /**
     * "fileName" and "serviceName" hold the same value: the URL's filename parameter followed by
     * the file_download_extension string. For example, a parameter value "notes" becomes "notes"
     * plus that extension. "originalExt" is added only when a filename was found and the stored
     * extension is not null.
     */
    private Map<String, String> getDefaults(Uri uri) {
        Map<String, String> defaults = new HashMap<>();

        if (downloadfraglistener == null) {
            return defaults;
        }

        String extension = context.getString(R.string.file_download_extension);
        String urlFilenameParam = context.getString(R.string.file_name_url_key);

        String filename = null;

        if (downloadfraglistener != null) {
            filename = downloadfraglistener.getURLParameter(uri.toString(), urlFilenameParam);
        }

        if (filename != null) {
            String fullname = filename + extension;
            defaults.put("fileName", fullname);
            defaults.put("serviceName", fullname);
            if (readtmpFileNameSaveInApp != null) {
                defaults.put("originalExt", readtmpFileNameSaveInApp);
            }
        }

        return defaults;
    }

    /**
     * Returns a title string resource id. DownloadManager STATUS_* values and globals codes share
     * one switch, so Java requires them all to be distinct constants. Any unlisted code falls to
     * downloadunabletitle.
     */
    int getDownloadMsg(int downloadStatus) {
        int statusResId = R.string.downloadunabletitle; //set default
        switch (downloadStatus) {
            case DownloadManager.STATUS_FAILED:
                statusResId = R.string.downloadfailedtitle;
                break;
            case DownloadManager.STATUS_PAUSED:
                statusResId = R.string.downloadpausedtitle;
                break;
            case DownloadManager.STATUS_PENDING:
                statusResId = R.string.downloadpendingtitle;
                break;
            case DownloadManager.STATUS_RUNNING:
                statusResId = R.string.downloadingtext;
                break;
            case DownloadManager.STATUS_SUCCESSFUL:
                statusResId = R.string.downloadcompletetext;
                break;
            case globals.DOWNLOAD_STATUS_UNKNOWN:
                statusResId = R.string.downloadstatusunknowntitle;
                break;
            case globals.GETTING_DOWNLOAD_STATUS:
                statusResId = R.string.gettingstatustitle;
                break;
            case globals.SUCCESS_START:
                statusResId = R.string.downloadstartedtitle;
                break;
            case globals.SUCCESS_DOWNLOAD:
                statusResId = R.string.downloadcompletetext;
                break;
            case globals.USER_CANCELLED_DOWNLOAD:
                statusResId = R.string.downloadcancelledtitle;
                break;
            // PAUSED_DOWNLOAD shows the same downloadingtext as STATUS_RUNNING, not the paused
            // title.
            case globals.PAUSED_DOWNLOAD:
                statusResId = R.string.downloadingtext;
                break;
            case globals.NO_SD_CARD_DOWNLOAD:
                statusResId = R.string.nosdcardtitle;
                break;
            default:
                statusResId = R.string.downloadunabletitle;

        }

        return statusResId;
    }

    /**
     * Maps DownloadManager ERROR_* and PAUSED_* reasons plus two globals codes to message resource
     * ids. There is no default branch, so an unlisted reason keeps R.string.empty.
     */
    int getDownloadMsgReason(int downloadReason) {
        int reasonResId = R.string.empty;
        switch (downloadReason) {
            case globals.GETTING_DOWNLOAD_STATUS:
                reasonResId = R.string.pleasewaitmsg;
                break;
            case globals.NO_SD_CARD_DOWNLOAD:
                reasonResId = R.string.errordownload14;
                break;
            case DownloadManager.ERROR_CANNOT_RESUME:
                reasonResId = R.string.errordownload1;
                break;
            case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                reasonResId = R.string.errordownload2;
                break;
            case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                reasonResId = R.string.errordownload3;
                break;
            case DownloadManager.ERROR_FILE_ERROR:
                reasonResId = R.string.errordownload4;
                break;
            case DownloadManager.ERROR_HTTP_DATA_ERROR:
                reasonResId = R.string.errordownload5;
                break;
            case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                reasonResId = R.string.errordownload6;
                break;
            case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                reasonResId = R.string.errordownload7;
                break;
            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                reasonResId = R.string.errordownload8;
                break;
            case DownloadManager.ERROR_UNKNOWN:
                reasonResId = R.string.errordownload9;
                break;
            case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                reasonResId = R.string.errordownload10;
                break;
            case DownloadManager.PAUSED_UNKNOWN:
                reasonResId = R.string.errordownload11;
                break;
            case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                reasonResId = R.string.errordownload12;
                break;
            case DownloadManager.PAUSED_WAITING_TO_RETRY:
                reasonResId = R.string.errordownload13;
                break;
        }

        return reasonResId;

    }
}
