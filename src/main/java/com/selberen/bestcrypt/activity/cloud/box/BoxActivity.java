/*
 * Signs the user in to Box through the Box SDK and keeps the resulting access token in the app's
 * account preferences. A button click starts a new session whose BoxAuthListener calls storeAuth
 * with the token and then finishes this screen. The token is stored as a pair: a fixed marker
 * under the key entry and the token under the secret entry. getAccessToken returns the token only
 * when that marker is present, and clearKeys removes both entries.
 */
package com.selberen.bestcrypt.activity.cloud.box;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.box.androidsdk.content.BoxConfig;
import com.box.androidsdk.content.models.BoxSession;
import com.selberen.bestcrypt.AppContext;
import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.activity.cloud.CloudActivity;

public class BoxActivity extends CloudActivity {

    public static final String ACCESS_KEY_NAME = "ACCESS_KEY_BOX";
    public static final String ACCESS_SECRET_NAME = "ACCESS_SECRET_BOX";

    private static final String OAUTH_2 = "oauth2:";

    private static final String TAG = "BoxActivity";

    private Button mSubmit;
    private BoxSession mSession = null;
    private BoxSession mOldSession = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_box);

        // These are static SDK settings, set on every create so they are in place before a session
        // is built on click.
        BoxConfig.IS_LOG_ENABLED = true;
        BoxConfig.CLIENT_ID = "YOUR_BOX_CLIENT_ID";
        BoxConfig.CLIENT_SECRET = "YOUR_BOX_CLIENT_SECRET";
        BoxConfig.REDIRECT_URL = "http://127.0.0.1";

        mSubmit = (Button) findViewById(R.id.auth_button);
        mSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click builds a fresh session with its own listener and passes whatever old
                // session this activity holds as the listener's fallback.
                mSession = new BoxSession(getApplicationContext());
                mSession.setSessionAuthListener(new BoxAuthListener
                        (BoxActivity.this, mSession, mOldSession));
                mSession.authenticate();
            }
        });
    }

    public void storeAuth(String token) {
        // A null token leaves any earlier stored pair untouched. commit writes synchronously, so
        // the token is saved before the listener finishes the activity.
        if (null == token) return;

        Context mContext = this;
        SharedPreferences.Editor editor = AppContext.getAccountPreferences(mContext).edit();
        editor.putString(ACCESS_KEY_NAME, OAUTH_2);
        editor.putString(ACCESS_SECRET_NAME, token);
        editor.commit();
    }

    public static void clearKeys(Context context) {
        SharedPreferences.Editor editor = AppContext.getAccountPreferences(context).edit();
        editor.remove(ACCESS_KEY_NAME);
        editor.remove(ACCESS_SECRET_NAME);
        editor.commit();
    }

    public static String getAccessToken(BoxSession mSession, Context mContext) {
        SharedPreferences prefs = AppContext.getAccountPreferences(mContext);
        String key = prefs.getString(ACCESS_KEY_NAME, null);
        String secret = prefs.getString(ACCESS_SECRET_NAME, null);

        // For example, key "oauth2:" with secret "abc" returns "abc"; a missing or empty entry, or
        // any other key value, returns null.
        if (key != null && secret != null) {
            if (key.length() == 0 || secret.length() == 0)
                return null;

            if (key.equals(OAUTH_2)) return secret;
        }
        return null;
    }
}
