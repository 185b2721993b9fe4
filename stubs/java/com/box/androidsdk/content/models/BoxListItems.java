// Stand-in for BoxListItems of the Box Android content SDK (not served by any registry): the items
// of a folder listing.
package com.box.androidsdk.content.models;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BoxListItems implements Iterable<BoxItem> {

    private final List<BoxItem> items = new ArrayList<>();

    public BoxListItems() {
    }

    public void add(BoxItem item) {
        items.add(item);
    }

    public void addAll(BoxListItems other) {
        items.addAll(other.items);
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public int size() {
        return items.size();
    }

    public BoxItem get(int index) {
        return items.get(index);
    }

    @Override
    public Iterator<BoxItem> iterator() {
        return items.iterator();
    }
}
