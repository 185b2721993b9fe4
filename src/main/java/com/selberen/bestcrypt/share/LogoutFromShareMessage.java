/*
 * Tells bus subscribers which share, by title, a logout was run for.
 */
package com.selberen.bestcrypt.share;

public class LogoutFromShareMessage {

    String shareTitle;

    public LogoutFromShareMessage(String shareTitle) {
        this.shareTitle = shareTitle;
    }

    public String getShareTitle() {
        return shareTitle;
    }
}
