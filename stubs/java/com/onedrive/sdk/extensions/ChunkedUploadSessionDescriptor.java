// Stand-in for the ChunkedUploadSessionDescriptor model of the OneDrive SDK for Android (not served
// by any registry): the options of an upload session (none are used).
package com.onedrive.sdk.extensions;

public class ChunkedUploadSessionDescriptor {
}
