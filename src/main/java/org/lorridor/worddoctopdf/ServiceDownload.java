/*
 * IntentService that watches one DownloadManager download, whose id comes from the intent. It
 * polls the download about every 300 ms and broadcasts progress on DOWNLOAD_SERIVCE_PROGRESS and a
 * single result on DOWNLOAD_SERIVCE_FINISHED, with a status code and local URI. activeStatus gates
 * the loop and both broadcasts. publishResults clears it, so once a result is sent the loop stops
 * and later progress calls send nothing.
 */
package org.lorridor.worddoctopdf;

import android.app.DownloadManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

public class ServiceDownload extends IntentService {
    public static final String DOWNLOAD_SERIVCE_FINISHED = "finished";
    public static final String DOWNLOAD_SERIVCE_PROGRESS = "progress";
    public static final int BEGIN_NO_DOWNLOADID = 0;
    /**
     * Intent extra keys. In progress broadcasts, PROGRESS_TITLE carries the status code, not text.
     */
    public static String DOWNLOAD_ID = "downloadid", PROGRESS_PERCENT = "percent", PROGRESS_LAST_COUNT = "lastcount",
            PROGRESS_TITLE = "title", FILEPATH = "filepath", STATUS = "status";

    private boolean activeStatus;

    public ServiceDownload() {
        super("ServiceDownload");
    }

    // Will be called asynchronously by Android
    @Override
    protected void onHandleIntent(Intent intent) {

        // If there is no DownloadManager, the method returns without broadcasting anything.
        DownloadManager mDownloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        activeStatus = true;
        if(mDownloadManager != null) {
            // A missing extra yields BEGIN_NO_DOWNLOADID, which is 0.
            long downloadId = intent.getLongExtra(DOWNLOAD_ID, BEGIN_NO_DOWNLOADID);
            long lastQueryTime = System.currentTimeMillis();
            long lastcountupdate = System.currentTimeMillis();
            int percentLast = 0;

            int percent = 0;
            String fileLocation = null;

            while(activeStatus){
                // The loop spins and only queries once more than 300 ms have passed since the last
                // query.
                if(System.currentTimeMillis() - lastQueryTime > 300){ //what to do when running
                    lastQueryTime = System.currentTimeMillis();

                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);

                    Cursor c = mDownloadManager.query(query);
                    if(c != null && c.moveToFirst()) {
                        int bytes_downloaded = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        int bytes_total = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        if (bytes_total > 0) {
                            // 100L widens the product to long so large byte counts do not overflow
                            // int. For example, 1,500,000 of 3,000,000 bytes gives 50.
                            percent = (int) (bytes_downloaded * 100L / bytes_total);
                        }else{
                            percent = 0;
                        }

                        //anitmation count
                        if(System.currentTimeMillis() - lastcountupdate > 500){
                            // percentLast rises by one per half second regardless of bytes, and is
                            // sent as PROGRESS_LAST_COUNT.
                            lastcountupdate = System.currentTimeMillis();
                            percentLast++;
                        }

                        //final check on filepo/status of download process
                        if(status == DownloadManager.STATUS_SUCCESSFUL){
                            // The local URI must be read before c.close() below.
                            String thefilePath = getLocalFileDestination(status, c);
                            fileLocation = thefilePath != null && !thefilePath.isEmpty() ? thefilePath : fileLocation;
                            // On success, the bar is driven to 100 before the result broadcast.
                            publishProgress(100, percentLast, status);
                        }
                        c.close();

                        if(status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED
                                || status == DownloadManager.STATUS_PAUSED || status == DownloadManager.STATUS_PENDING
                                    || status == DownloadManager.STATUS_RUNNING) { //notif progress (optional)
                            // Success and failure are final: failure first reports its last
                            // percent, and success is remapped to globals.SUCCESS_DOWNLOAD while
                            // failure keeps DownloadManager's code. The publishProgress that
                            // follows sends nothing for them, since publishResults has cleared
                            // activeStatus.
                            if(status == DownloadManager.STATUS_FAILED || status == DownloadManager.STATUS_SUCCESSFUL){
                                if(status == DownloadManager.STATUS_FAILED){
                                    publishProgress(percent, percentLast, status);
                                }
                                status = status == DownloadManager.STATUS_SUCCESSFUL ? globals.SUCCESS_DOWNLOAD : status;
                                publishResults(status, fileLocation);
                            }
                            publishProgress(percent, percentLast, status);
                        }else{
                            // A status outside the five known ones ends the service with no file
                            // location.
                            publishResults(status, null);
                            return;
                        }
                    }else{
                        // No matching row ends with an unknown status and progress -1.
                        if(c != null){ c.close(); }
                        publishProgress(-1, percentLast, globals.DOWNLOAD_STATUS_UNKNOWN);
                        publishResults(globals.DOWNLOAD_STATUS_UNKNOWN, null);
                        return;
                    }
                }
            }
        }
    }

    // As the file is downloaded, you update the progress bar via this method
    private void publishProgress(int progressVal, int animationcount, int status) {
        // Progress is sent only while no result has been published.
        if(activeStatus) {
            Intent intent = new Intent(DOWNLOAD_SERIVCE_PROGRESS);
            intent.putExtra(PROGRESS_PERCENT, progressVal);
            intent.putExtra(PROGRESS_LAST_COUNT, animationcount);
            intent.putExtra(PROGRESS_TITLE, status);
            sendBroadcast(intent);
        }
    }

    // As the file is downloading, you send status messages to the main activity via this method
    private void publishResults(int downloadSuccessfully,  String fileLocation) {
        // Only the first call broadcasts, and clearing activeStatus here is what ends the polling
        // loop.
        if(activeStatus) {
            activeStatus = false;
            Intent intent = new Intent(DOWNLOAD_SERIVCE_FINISHED);
            intent.putExtra(FILEPATH, fileLocation);
            intent.putExtra(STATUS, downloadSuccessfully);
            sendBroadcast(intent);
        }
    }

    /**
     * Returns DownloadManager's local URI string for a successful download, and null for any other
     * status.
     */
    private String getLocalFileDestination(int status, Cursor c){
        if(status == DownloadManager.STATUS_SUCCESSFUL){
            return c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
        }
        return null;
    }
}
