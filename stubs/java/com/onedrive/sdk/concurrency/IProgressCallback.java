// Stand-in for IProgressCallback of the OneDrive SDK for Android (not served by any registry).
package com.onedrive.sdk.concurrency;

public interface IProgressCallback<T> extends ICallback<T> {
    void progress(long current, long max);
}
