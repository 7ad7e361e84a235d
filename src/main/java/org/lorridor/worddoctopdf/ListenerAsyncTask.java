/*
 * Callbacks a background task uses to report finished, cancelled or uploaded files, progress and
 * errors.
 */
package org.lorridor.worddoctopdf;

public interface ListenerAsyncTask {
    void FinishedTask(String filename, String fileResponse);
    void TaskCancelled(String filename);
    void FinishedUploadTask(String fileLocation);
    void updateProgress(int progress);
    void showDataError(String filename);
}
