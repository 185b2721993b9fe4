// Stand-in for IOneDriveClient of the OneDrive SDK for Android (not served by any registry).
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.authentication.MSAAuthenticator;

public interface IOneDriveClient {
    LocalDrive getDrive();

    MSAAuthenticator getAuthenticator();
}
