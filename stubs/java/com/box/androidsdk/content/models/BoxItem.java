// Stand-in for BoxItem of the Box Android content SDK (not served by any registry): an item's
// properties, kept in the map it was made from (keys as in Box's JSON: id, type, name, size,
// modified_at, trashed_at, parent, item_status, shared_link).
package com.box.androidsdk.content.models;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class BoxItem {

    private final Map<String, Object> properties;

    public BoxItem(Map<String, Object> properties) {
        this.properties = properties;
    }

    public String getId() {
        return (String) properties.get("id");
    }

    public String getName() {
        return (String) properties.get("name");
    }

    public String getType() {
        return (String) properties.get("type");
    }

    public String getItemStatus() {
        return (String) properties.get("item_status");
    }

    public Long getSize() {
        Object size = properties.get("size");
        return size instanceof Number ? ((Number) size).longValue() : null;
    }

    public Date getModifiedAt() {
        return (Date) properties.get("modified_at");
    }

    public Date getTrashedAt() {
        return (Date) properties.get("trashed_at");
    }

    /** The parent is kept either as a folder or as its id alone. */
    public BoxFolder getParent() {
        Object parent = properties.get("parent");
        if (parent instanceof String) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("type", BoxFolder.TYPE);
            map.put("id", parent);
            return new BoxFolder(map);
        }
        return (BoxFolder) parent;
    }

    public BoxSharedLink getSharedLink() {
        return (BoxSharedLink) properties.get("shared_link");
    }

    public Map<String, Object> getPropertiesAsHashMap() {
        return properties;
    }
}
