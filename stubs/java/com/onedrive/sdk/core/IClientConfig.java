// Stand-in for IClientConfig of the OneDrive SDK for Android (not served by any registry): the
// settings a client is built from; here only the authenticator.
package com.onedrive.sdk.core;

import com.onedrive.sdk.authentication.MSAAuthenticator;

public interface IClientConfig {
    MSAAuthenticator getAuthenticator();
}
