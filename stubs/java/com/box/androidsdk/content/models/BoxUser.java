// Stand-in for BoxUser of the Box Android content SDK (not served by any registry): the account's
// quota.
package com.box.androidsdk.content.models;

public class BoxUser {
    private final long spaceAmount;
    private final long spaceUsed;

    public BoxUser(long spaceAmount, long spaceUsed) {
        this.spaceAmount = spaceAmount;
        this.spaceUsed = spaceUsed;
    }

    public Long getSpaceAmount() {
        return spaceAmount;
    }

    public Long getSpaceUsed() {
        return spaceUsed;
    }
}
