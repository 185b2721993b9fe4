// Stand-in for DefaultClientConfig of the OneDrive SDK for Android (not served by any registry).
package com.onedrive.sdk.core;

import com.onedrive.sdk.authentication.MSAAuthenticator;

public class DefaultClientConfig implements IClientConfig {

    private final MSAAuthenticator authenticator;

    private DefaultClientConfig(MSAAuthenticator authenticator) {
        this.authenticator = authenticator;
    }

    public static IClientConfig createWithAuthenticator(MSAAuthenticator authenticator) {
        return new DefaultClientConfig(authenticator);
    }

    @Override
    public MSAAuthenticator getAuthenticator() {
        return authenticator;
    }
}
