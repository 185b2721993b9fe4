/*
 * Receives progress updates and a completion call from storage tasks.
 */
package com.selberen.bestcrypt.storagetask;

public interface IProgressTracker {
    void onProgress(String... values);   //values[MESSAGE = 0, TITLE = 1, VALUE = 2]
    void onComplete();
}
