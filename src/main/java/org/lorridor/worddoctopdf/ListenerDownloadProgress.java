/*
 * Callbacks for a download: read URL parameters, record its URL and id, report progress and
 * completion.
 */
package org.lorridor.worddoctopdf;

public interface ListenerDownloadProgress {
    String getURLParameter(String url, String parameter);
    void saveDownloadedFileUrl(String url);
    void setDownloadId(long downloadid);
    void updateDownloadProgress(int progress, String title, String extra);
    void downloadFinished(int success);
}
