// Stand-in for BoxFolder of the Box Android content SDK (not served by any registry).
package com.box.androidsdk.content.models;

import java.util.Map;

public class BoxFolder extends BoxItem {
    public static final String TYPE = "folder";

    public BoxFolder(Map<String, Object> properties) {
        super(properties);
    }
}
