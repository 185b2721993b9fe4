// Stand-in for the Hashes model of the OneDrive SDK for Android (not served by any
// registry): a file's hashes (the local stand-in fills none).
package com.onedrive.sdk.extensions;

public class Hashes {
    public String crc32Hash;
    public String sha1Hash;
}
