/*
 * Callback through which a task reports whether it is running.
 */
package org.lorridor.worddoctopdf;

public interface ListenerAsyncCallback {
    void setAsyncRunningStatus(boolean set);
}
