// Stand-in for the Item model of the OneDrive SDK for Android (not served by any registry): a file
// or folder. children is filled only when a request expands it.
package com.onedrive.sdk.extensions;

import java.util.Calendar;

public class Item {
    public String id;
    public String name;
    public Long size;
    public Calendar lastModifiedDateTime;
    public Folder folder;
    public File file;
    public Deleted deleted;
    public ItemReference parentReference;
    public ItemCollectionPage children;
}
