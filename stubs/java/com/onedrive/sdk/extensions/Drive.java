// Stand-in for the Drive model of the OneDrive SDK for Android (not served by any registry): the
// drive's quota.
package com.onedrive.sdk.extensions;

public class Drive {
    public Quota quota;

    public static class Quota {
        public Long remaining;
    }
}
