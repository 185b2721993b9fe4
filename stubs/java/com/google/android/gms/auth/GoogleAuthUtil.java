// Stand-in for GoogleAuthUtil of Google Play services auth (GMS; a sign-in service, not rebuilt):
// hands out an access token per account and scope without a network, the same one until
// clearToken() drops it.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class GoogleAuthUtil {

    private static final Map<String, String> TOKENS = new HashMap<>();

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, Account account, String scope) throws IOException, GoogleAuthException {
        return getToken(context, account.name, scope);
    }

    public static synchronized String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        String key = accountName + " " + scope;
        String token = TOKENS.get(key);
        if (token == null) {
            token = "google-test-" + UUID.randomUUID();
            TOKENS.put(key, token);
        }
        return token;
    }

    public static synchronized void clearToken(Context context, String token) {
        TOKENS.values().remove(token);
    }
}
