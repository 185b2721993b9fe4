/*
 * Carries a map from each file's URI to its usable space, as gathered by GetUsableSpaceTask, to
 * bus subscribers.
 */
package com.selberen.bestcrypt.share;

import android.net.Uri;

import java.util.Map;

public class GetUsableSpaceMessage {

    private final Map<Uri, Long> usableSpaceMap;

    public GetUsableSpaceMessage(Map<Uri, Long> usableSpaceMap) {
        this.usableSpaceMap = usableSpaceMap;
    }

    public Map<Uri, Long> getUsableSpaceMap() {
        return usableSpaceMap;
    }
}
