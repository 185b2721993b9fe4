// Stand-in for ItemCollectionPage of the OneDrive SDK for Android (not served by any registry): the
// children of a folder. The local stand-in gives them all in one page.
package com.onedrive.sdk.extensions;

import java.util.List;

public class ItemCollectionPage {
    private final List<Item> page;

    public ItemCollectionPage(List<Item> page) {
        this.page = page;
    }

    public List<Item> getCurrentPage() {
        return page;
    }
}
