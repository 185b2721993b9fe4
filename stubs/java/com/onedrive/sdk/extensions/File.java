// Stand-in for the File model of the OneDrive SDK for Android (not served by any
// registry): a file facet.
package com.onedrive.sdk.extensions;

public class File {
    public Hashes hashes;
    public String mimeType;
}
