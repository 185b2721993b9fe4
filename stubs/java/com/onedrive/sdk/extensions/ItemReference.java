// Stand-in for the ItemReference model of the OneDrive SDK for Android (not served by any
// registry): a reference to an item (here to a parent folder).
package com.onedrive.sdk.extensions;

public class ItemReference {
    public String driveId;
    public String id;
    public String path;
}
