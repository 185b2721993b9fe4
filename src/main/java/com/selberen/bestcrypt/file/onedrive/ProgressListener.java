package com.selberen.bestcrypt.file.onedrive;

/** Interface used to inform about progress.
 */
public interface ProgressListener {
    /**
     * Reports cumulative loaded bytes alongside the total byte count.
     */
    void onProgressChanged(long loadedBytes, long totalBytes);
}
