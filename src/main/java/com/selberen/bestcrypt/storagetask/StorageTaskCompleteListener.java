/*
 * Callback that receives the StorageTask once it has completed.
 */
package com.selberen.bestcrypt.storagetask;

public interface StorageTaskCompleteListener {
    void onTaskComplete(StorageTask task);
}
