// Stand-in for the Deleted model of the OneDrive SDK for Android (not served by any
// registry): the facet of a deleted item (live items have none).
package com.onedrive.sdk.extensions;

public class Deleted {
    public String state;
}
