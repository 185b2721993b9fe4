// Stand-in for MSAAuthenticator of the OneDrive SDK for Android (not served by any registry).
// Sign-in is a plain stand-in: login() signs a test account in without a network and gives it a
// fresh access token; logout() forgets it.
package com.onedrive.sdk.authentication;

import com.onedrive.sdk.concurrency.ICallback;

import java.util.UUID;

public abstract class MSAAuthenticator {

    public enum AccountType {
        MICROSOFT_ACCOUNT
    }

    public static class AccountInfo {
        private final String accessToken;

        AccountInfo(String accessToken) {
            this.accessToken = accessToken;
        }

        public AccountType getAccountType() {
            return AccountType.MICROSOFT_ACCOUNT;
        }

        public String getAccessToken() {
            return accessToken;
        }
    }

    private volatile AccountInfo accountInfo;

    public abstract String getClientId();

    public abstract String[] getScopes();

    public AccountInfo login() {
        accountInfo = new AccountInfo("onedrive-test-" + UUID.randomUUID());
        return accountInfo;
    }

    /** null when nobody is signed in. */
    public AccountInfo getAccountInfo() {
        return accountInfo;
    }

    public void logout(ICallback<Void> callback) {
        accountInfo = null;
        callback.success(null);
    }
}
