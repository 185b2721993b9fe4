// Stand-in for SimpleWaiter of the OneDrive SDK for Android (not served by any registry): blocks
// until signalled; a signal given before the wait is kept.
package com.onedrive.sdk.concurrency;

public class SimpleWaiter {

    private boolean signalled;

    public synchronized void signal() {
        signalled = true;
        notifyAll();
    }

    public synchronized void waitForSignal() {
        while (!signalled) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
