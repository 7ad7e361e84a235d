/*
 * Uploads one file from the app's files directory to a URL as a single multipart/form-data POST,
 * broadcasting progress and a final result. onHandleIntent checks the extras and the file, streams
 * the bytes, closes the body, checks for HTTP 200 and reads the reply text. The public static
 * UPLOAD_ACTIVE flag is the shared state: the run sets it true, and clearing it from outside
 * cancels the run. Broadcasts go out only while it is true, and publishResults clears it, so a run
 * sends at most one finished broadcast: FILEOK with the reply, or FILEFAIL with a code string in
 * RESPONSE.
 */
package org.lorridor.worddoctopdf;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class ServiceUpload extends IntentService {
    /** *********************************************************************************
     *
     * Constants
     *
     *********************************************************************************** */

    // Constants for sending back the status
    public static final String UPLOAD_SERIVCE_FINISHED = "finished";
    /**
     * These action strings are the same values ServiceSave uses, "finished" and "progress".
     */
    public static final String UPLOAD_SERIVCE_PROGRESS = "progress";

    public static final String TMP_FOLDER_KEY = "tmpfolder";
    public static final String TMP_FILE_NAME_KEY = "tmpfilename";
    public static final String TMP_DIR_KEY = "tmpdir";

    public static final String STATUS = "status";
    public static final String RESPONSE = "response";
    public static final String PROGRESS_PERCENT = "progress";

    /**
     * These two codes, and ERROREMPTYFILE and ERRORUNABLETOSTART, are sent as the RESPONSE text of
     * a FILEFAIL result, not as its STATUS.
     */
    public static final String FAILED_UPLOAD_STATUS = "-1";
    public static final String CANCELLED_UPLOAD_STATUS = "-2";

    public static final String ERROREMPTYFILE = "1";
    public static final String ERRORUNABLETOSTART = "0";

    public static final String UPLOAD_URL_KEY = "uploadurlkey";
    public static final String UPLOAD_KEY_KEY = "uploadkeykey";

    /**
     * Setting this false while a run is active stops the byte loop and the reply loop and mutes
     * all later broadcasts of that run.
     */
    public static volatile boolean UPLOAD_ACTIVE = false;
    public static final int FILEOK = 0;
    public static final int FILEFAIL = 1;

    /** *********************************************************************************
     *
     * Constructor
     *
     *********************************************************************************** */

    public ServiceUpload() {
        super("ServiceUpload");
    }

    private boolean getUploadStatus() {

        return UPLOAD_ACTIVE;
    }

    private void closeConnection(HttpURLConnection conn) {
        if (conn != null)
            conn.disconnect();
    }

    /**
     * This is only called once all streams are open. It returns CANCELLED_UPLOAD_STATUS, which the
     * cancel paths pass on.
     */
    private String closeThisConnection(HttpURLConnection conn, FileInputStream fileInputStream, BufferedInputStream bis, DataOutputStream dos) {

        closeConnection(conn);
        try {
            fileInputStream.close();
            bis.close();
            dos.flush();
            dos.close();

        } catch (IOException e) {
            //avoid throwing error
        }
        return CANCELLED_UPLOAD_STATUS;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Set before any check, so the validation errors below still broadcast and then clear the
        // flag.
        UPLOAD_ACTIVE = true;
        HttpURLConnection conn = null;
        DataOutputStream dos = null;
        BufferedInputStream bis = null;
        FileInputStream fileInputStream = null;

        // Step 1: Get all the variables required to upload.
        final File dir = getFilesDir();
        String folder = intent.getStringExtra(TMP_FOLDER_KEY);
        String rawInFileName = intent.getStringExtra(TMP_FILE_NAME_KEY);
        String inServerAddress = intent.getStringExtra(UPLOAD_URL_KEY);
        String uploadKey = intent.getStringExtra(UPLOAD_KEY_KEY);

        if (dir == null || !dir.exists() || folder == null || folder.isEmpty() ||
                rawInFileName == null || rawInFileName.isEmpty() || inServerAddress == null || inServerAddress.isEmpty() ||
                uploadKey == null || uploadKey.isEmpty()) {
            throwError(ERRORUNABLETOSTART);
            return;
        }

        // The file must be at getFilesDir()/folder/rawInFileName; a missing folder or file ends
        // the run with ERRORUNABLETOSTART.
        File inFile = new File(dir, folder);
        if (!inFile.exists()) {
            throwError(ERRORUNABLETOSTART);
            return;
        }
        inFile = new File(inFile, rawInFileName);

        if (!inFile.exists()) {
            throwError(ERRORUNABLETOSTART);
            return;
        }

        long lastUpdateTime = System.currentTimeMillis();
        long length = inFile.length();
        int percent = 0;

        // Zero length is rejected here, which also keeps the percent division below from dividing
        // by zero.
        if (length <= 0) {
            throwError(ERROREMPTYFILE);
            return;
        }

        // This setting is static, so it applies to every HttpURLConnection the process opens
        // afterwards, not only this one.
        HttpURLConnection.setFollowRedirects(false);

        String boundary = "*****";
        String rn = "\r\n";
        String hyp = "--";
        String response = null;
        String fileName = inFile.getName();

        // Step 1. Set data to upload.
        try {
            URL url = new URL(inServerAddress);

            conn = (HttpURLConnection) url.openConnection();

            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);

            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);

            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Cache-Control", "no-cache");
            conn.setRequestProperty(
                    "Content-Type", "multipart/form-data; boundary="
                            + boundary);

            dos = new DataOutputStream(conn.getOutputStream());
            dos.writeBytes(hyp + boundary + rn);
            // The form field name is the caller's uploadKey and the filename is the temp file's
            // own name; a blank line then separates the part headers from the file bytes.
            dos.writeBytes("Content-Disposition: form-data; name=\"" + uploadKey + "\";" +
                    "filename=\"" + fileName + "\"" + rn);
            dos.writeBytes(rn);
            dos.flush();

            byte[] buffer = new byte[1024];
            fileInputStream = new FileInputStream(inFile);
            bis = new BufferedInputStream(fileInputStream);

            int count = 0;
            int total = 0;

            while ((count = bis.read(buffer)) != -1) {
                // Checked before each write, so a cancel stops sending at the next 1024-byte chunk
                // and leaves the multipart body unfinished.
                if (getUploadStatus()) {
                    dos.write(buffer, 0, count);
                    dos.flush();
                    total += count;
                    // Sending the file fills 0 to 60 percent; the 60L keeps the product in long
                    // arithmetic. For example, with a 4096-byte file, after 1024 bytes percent is
                    // 1024 * 60 / 4096 = 15.
                    percent = (int) ((total * 60L) / length);
                    //publish progress
                    if ((System.currentTimeMillis() - lastUpdateTime) > 50) {
                        lastUpdateTime = System.currentTimeMillis();
                        publishProgress(percent);
                    }

                } else {
                    // cancelled: stop sending the file
                    break;
                }

            }
            // After a full file percent goes 60 to 80 here, then 90 after the closing boundary,
            // then 100 in the finally block.
            publishProgress(percent += 20);
            response = null;

            //Step 2. Send data to server and receive response.
            dos.writeBytes(rn);
            dos.writeBytes(hyp + boundary + hyp + rn);
            dos.flush();
            publishProgress(percent += 10);
            if (getUploadStatus()) {
                // getResponseCode sends the request and waits for the reply status, so the
                // 15-second timeouts apply here.
                if (conn.getResponseCode() != 200) {
                    closeThisConnection(conn, fileInputStream, bis, dos);
                    throwError(FAILED_UPLOAD_STATUS);
                    return;
                }
            } else {
                // closeThisConnection returns CANCELLED_UPLOAD_STATUS, but the flag is already
                // false, so publishResults sends nothing for it.
                throwError(closeThisConnection(conn, fileInputStream, bis, dos));
                return;
            }
            InputStreamReader is = new InputStreamReader(conn.getInputStream());
            BufferedReader rd = new BufferedReader(is);
            StringBuilder dataLine = new StringBuilder();
            String line = null;
            // A cancel stops reading the reply, and the partial text is then discarded by the
            // check below.
            while (((line = rd.readLine()) != null) && getUploadStatus()) {
                dataLine.append(line);
            }
            response = dataLine.toString();

            try {
                is.close();
                rd.close();
            } catch (IOException ioex) {
            }
            //are we cancelled now? if so, get out.
            if (!getUploadStatus()) {
                throwError(closeThisConnection(conn, fileInputStream, bis, dos));
                return;
            }
            try {
                fileInputStream.close();
                bis.close();
                dos.close();
            } catch (IOException e) {
            }
        } catch (Exception ex) {
            // A failed connection, send or reply is a failed upload; the finally's FILEOK is then
            // suppressed because the flag is already cleared.
            if (bis != null) {
                closeThisConnection(conn, fileInputStream, bis, dos);
            }
            throwError(FAILED_UPLOAD_STATUS);
        } finally {
            // The finally block also runs after the returns inside the try, so the connection is
            // disconnected on every path that reached it.
            if (conn != null) {
                conn.disconnect();
            }

            //Step 3. Report the final progress.
            publishProgress(percent += 10);

            // Step 4. send back the response.
            publishResults(FILEOK, response);
        }

    }

    private void throwError(String errormsg) {
        publishResults(FILEFAIL, errormsg);
    }

    private void publishProgress(int percent) {
        // Muted once the run is cancelled or its result has been sent, so no progress follows a
        // finished broadcast.
        if (getUploadStatus()) {
            Intent intent = new Intent(UPLOAD_SERIVCE_PROGRESS);
            intent.putExtra(PROGRESS_PERCENT, percent);
            sendBroadcast(intent);
        }
    }

    private void publishResults(int status, String response) {

        // Clearing the flag before sending makes this the only result broadcast of the run; any
        // later call, such as the finally block's after an error, is a no-op.
        if (getUploadStatus()) {
            UPLOAD_ACTIVE = false;
            Intent intent = new Intent(UPLOAD_SERIVCE_FINISHED);
            intent.putExtra(STATUS, status);
            intent.putExtra(RESPONSE, response);
            sendBroadcast(intent);
        }

    }

}
