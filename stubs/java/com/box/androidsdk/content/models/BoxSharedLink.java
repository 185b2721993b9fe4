// Stand-in for BoxSharedLink of the Box Android content SDK (not served by any registry). The local
// stand-in shares nothing, so its items carry no shared link.
package com.box.androidsdk.content.models;

public class BoxSharedLink {
    private final String downloadUrl;

    public BoxSharedLink(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getDownloadURL() {
        return downloadUrl;
    }
}
