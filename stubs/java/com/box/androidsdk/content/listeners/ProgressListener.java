// Stand-in for the upload progress listener of the Box Android content SDK (not served by any
// registry).
package com.box.androidsdk.content.listeners;

public interface ProgressListener {
    void onProgressChanged(long numBytes, long totalBytes);
}
