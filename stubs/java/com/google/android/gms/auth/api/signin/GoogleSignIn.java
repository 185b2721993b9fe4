// Stand-in for GoogleSignIn of Google Play services auth (GMS; a sign-in service, not rebuilt).
// Sign-in signs a test account (TEST_EMAIL) in without a network: the client's sign-in intent opens
// SignInStandInActivity, which answers RESULT_OK with the account, and getSignedInAccountFromIntent
// takes it from that answer. The signed-in account is kept for the life of the process.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {

    public static final String TEST_EMAIL = "test.user@example.com";

    static final String EXTRA_EMAIL = "com.google.android.gms.auth.api.signin.EMAIL";

    private static volatile GoogleSignInAccount lastSignedInAccount;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastSignedInAccount;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(EXTRA_EMAIL);
        if (email == null) {
            return new Task<>(null, new ApiException("Sign-in failed"));
        }
        lastSignedInAccount = new GoogleSignInAccount(email);
        return new Task<>(lastSignedInAccount, null);
    }
}
