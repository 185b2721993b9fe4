// Stand-in for OneDriveClient of the OneDrive SDK for Android (not served by any registry). Sign-in
// is a plain stand-in (MSAAuthenticator.login, no network); the drive is a folder of this machine
// (localcloud.LocalCloudRoot, service "onedrive"), see LocalDrive.
package com.onedrive.sdk.extensions;

import android.app.Activity;

import com.onedrive.sdk.authentication.MSAAuthenticator;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.IClientConfig;

import localcloud.LocalCloudRoot;

public class OneDriveClient implements IOneDriveClient {

    private final MSAAuthenticator authenticator;
    private final LocalDrive drive;

    OneDriveClient(MSAAuthenticator authenticator, java.io.File root) {
        this.authenticator = authenticator;
        this.drive = new LocalDrive(root, authenticator);
    }

    @Override
    public LocalDrive getDrive() {
        return drive;
    }

    @Override
    public MSAAuthenticator getAuthenticator() {
        return authenticator;
    }

    public static class Builder {
        private IClientConfig config;

        public Builder fromConfig(IClientConfig config) {
            this.config = config;
            return this;
        }

        public void loginAndBuildClient(Activity activity, ICallback<IOneDriveClient> callback) {
            MSAAuthenticator authenticator = config.getAuthenticator();
            authenticator.login();
            callback.success(new OneDriveClient(authenticator, LocalCloudRoot.get(activity, "onedrive")));
        }
    }
}
