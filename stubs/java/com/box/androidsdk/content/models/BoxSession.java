// Stand-in for BoxSession of the Box Android content SDK (not served by any registry). Sign-in is a
// plain stand-in: authenticate() signs a test account in without a network and hands the listener a
// fresh token. The session's files live in a folder of this machine (localcloud.LocalCloudRoot,
// service "box").
package com.box.androidsdk.content.models;

import android.content.Context;

import com.box.androidsdk.content.auth.BoxAuthentication;

import java.io.File;
import java.util.UUID;

import localcloud.LocalCloudRoot;

public class BoxSession {

    private final Context context;
    private BoxAuthentication.AuthListener listener;
    private BoxAuthentication.BoxAuthenticationInfo authInfo;

    public BoxSession(Context context) {
        this.context = context;
    }

    public void setSessionAuthListener(BoxAuthentication.AuthListener listener) {
        this.listener = listener;
    }

    public void authenticate() {
        authInfo = new BoxAuthentication.BoxAuthenticationInfo("box-test-" + UUID.randomUUID());
        if (listener != null) {
            listener.onAuthCreated(authInfo);
        }
    }

    public void logout() {
        BoxAuthentication.BoxAuthenticationInfo info = authInfo;
        authInfo = null;
        if (listener != null) {
            listener.onLoggedOut(info, null);
        }
    }

    public BoxAuthentication.BoxAuthenticationInfo getAuthInfo() {
        return authInfo;
    }

    /** The signed-in account's quota: the space of the disk that holds the folder. */
    public BoxUser getUser() {
        File root = getRoot();
        return new BoxUser(root.getTotalSpace(), root.getTotalSpace() - root.getUsableSpace());
    }

    /** The folder that holds this account's files. */
    public File getRoot() {
        return LocalCloudRoot.get(context, "box");
    }
}
