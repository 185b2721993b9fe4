package com.selberen.bestcrypt.share;

import java.net.URI;

/**
 * One saved share as listed by ShareListActivity: its title and its smb:// address.
 */
public class Share {

    private final String shareName;
    private final URI shareUrl;

    public Share(String shareName, URI shareUrl) {
        this.shareName = shareName;
        this.shareUrl = shareUrl;
    }

    public String getShareName() {
        return shareName;
    }

    public String getShareUrl() {
        return shareUrl == null ? "" : shareUrl.toString();
    }
}
