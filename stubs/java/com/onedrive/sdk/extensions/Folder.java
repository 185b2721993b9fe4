// Stand-in for the Folder model of the OneDrive SDK for Android (not served by any
// registry): a folder facet (only childCount).
package com.onedrive.sdk.extensions;

public class Folder {
    public Integer childCount;
}
