// Stand-in for BoxFile of the Box Android content SDK (not served by any registry).
package com.box.androidsdk.content.models;

import java.util.Map;

public class BoxFile extends BoxItem {
    public static final String TYPE = "file";

    public BoxFile(Map<String, Object> properties) {
        super(properties);
    }
}
