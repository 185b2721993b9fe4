// Stand-in for GoogleAuthException of Google Play services auth (GMS; a sign-in service, not
// rebuilt): the checked error of a token request.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
