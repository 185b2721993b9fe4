// Stand-in for the sign-in screen of Google Play services auth (GMS; a sign-in service, not
// rebuilt): shows nothing and answers RESULT_OK with the test account (GoogleSignIn.TEST_EMAIL).
// It must be declared in the app's manifest.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInStandInActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_EMAIL, GoogleSignIn.TEST_EMAIL));
        finish();
    }
}
