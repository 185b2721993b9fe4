// Stand-in for AsyncMonitor of the OneDrive SDK for Android (not served by any registry): the
// handle of a server-side operation. The local stand-in finishes the operation before it hands the
// monitor out, so a poll reports the result at once.
package com.onedrive.sdk.concurrency;

public class AsyncMonitor<T> {

    private final T result;

    public AsyncMonitor(T result) {
        this.result = result;
    }

    public void pollForResult(long millisBetweenPolls, IProgressCallback<T> callback) {
        callback.success(result);
    }
}
