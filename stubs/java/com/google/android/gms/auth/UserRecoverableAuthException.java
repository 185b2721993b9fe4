// Stand-in for UserRecoverableAuthException of Google Play services auth (GMS; a sign-in service,
// not rebuilt): a token error that the user can mend through the intent. The stand-in never throws
// it.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
