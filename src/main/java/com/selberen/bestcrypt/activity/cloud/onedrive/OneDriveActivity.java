/*
 * Signs into OneDrive through its SDK when the user taps the auth button, saves the access token
 * in account preferences, and hands the client to the shared OneDrive cloud holder before
 * finishing with RESULT_OK. A click first tries the client already in mClient. getOneDriveClient
 * throws UnsupportedOperationException when there is none, which routes to createOneDriveClient
 * for an interactive login. The token is stored as a pair: the key entry holds the marker OAUTH_2
 * and the secret entry holds the token. getAccessToken returns the token only when the marker
 * matches, and clearKeys removes both entries.
 */
package com.selberen.bestcrypt.activity.cloud.onedrive;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.selberen.bestcrypt.AppContext;
import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.activity.cloud.CloudActivity;
import com.selberen.bestcrypt.cloud.Clouds;
import com.onedrive.sdk.authentication.MSAAuthenticator;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.DefaultClientConfig;
import com.onedrive.sdk.core.IClientConfig;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.OneDriveClient;

import java.util.concurrent.atomic.AtomicReference;

public class OneDriveActivity extends CloudActivity {
    /**
     * Preference key for the marker entry; ACCESS_SECRET_NAME below keys the token itself.
     */
    public static String ACCESS_KEY_NAME = "ACCESS_KEY_ONEDRIVE";
    public static String ACCESS_SECRET_NAME = "ACCESS_SECRET_ONEDRIVE";

    /**
     * The Client ID used by the application to identify itself to the service.
     */
    private static String CLIENT_ID = "YOUR_ONEDRIVE_CLIENT_ID";

    /**
     * The Scopes required by the app.
     */
    private static String[] SCOPES_ARRAY = {"onedrive.readwrite", "onedrive.appfolder", "wl.offline_access"};

    /**
     * The OneDrive client
     */
    private final AtomicReference<IOneDriveClient> mClient = new AtomicReference<>();


    /**
     * Disabled while a login is in progress so another tap cannot start a second one; the success
     * and failure paths enable it again.
     */
    private Button mSubmit;

    /**
     * The anonymous MSAAuthenticator supplies the client ID and the scopes that the SDK's login
     * asks consent for.
     */
    private IClientConfig createConfig() {
        final IClientConfig config = DefaultClientConfig.createWithAuthenticator(new MSAAuthenticator() {

            @Override
            public String getClientId() {
                return CLIENT_ID;
            }

            @Override
            public String[] getScopes() {
                return SCOPES_ARRAY;
            }
        });
        return config;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onedrive);
        mSubmit = (Button) findViewById(R.id.auth_button);

        mSubmit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                mSubmit.setEnabled(false);
                // Invoked by createOneDriveClient's success only after mClient.set(result), so
                // mClient.get() is non-null when this runs.
                final ICallback<Void> serviceCreated = new DefaultCallback<Void>(OneDriveActivity.this) {
                    @Override
                    public void success(final Void result) {
                        mSubmit.setEnabled(true);
                        storeAuth(mClient.get().getAuthenticator().getAccountInfo().getAccessToken(), OneDriveActivity.this);
                        Clouds.ONE_DRIVE.getOneDrive().setService(mClient.get());
                        setResult(RESULT_OK);
                        finish();
                    }
                };

                // Fast path when an earlier login in this activity already filled mClient: no
                // login screen is shown.
                try {
                    IOneDriveClient oneDriveClient = getOneDriveClient();
                    mSubmit.setEnabled(true);
                    storeAuth(oneDriveClient.getAuthenticator().getAccountInfo().getAccessToken(), OneDriveActivity.this);
                    Clouds.ONE_DRIVE.getOneDrive().setService(oneDriveClient);
                    setResult(RESULT_OK);
                    finish();
                } catch (UnsupportedOperationException e) {
                    createOneDriveClient(OneDriveActivity.this, serviceCreated);
                }
            }
        });

    }


    /**
     * Throws instead of returning null so the caller's catch block chooses between reuse and
     * login.
     */
    private synchronized IOneDriveClient getOneDriveClient() {
        if (mClient.get() == null) {
            throw new UnsupportedOperationException("Unable to generate a new service object");
        }
        return mClient.get();
    }

    /**
     * loginAndBuildClient shows the SDK's login UI on the given activity and reports through
     * callback. On failure the button is enabled again and the error is passed on to
     * serviceCreated.
     */
    private synchronized void createOneDriveClient(final Activity activity, final ICallback<Void> serviceCreated) {

        final ICallback<IOneDriveClient> callback = new DefaultCallback<IOneDriveClient>(activity) {
            @Override
            public void success(final IOneDriveClient result) {
                mClient.set(result);
                serviceCreated.success(null);
                storeAuth(result.getAuthenticator().getAccountInfo().getAccessToken(), OneDriveActivity.this);
                Clouds.ONE_DRIVE.getOneDrive().setService(result);
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void failure(final ClientException error) {
                mSubmit.setEnabled(true);
                serviceCreated.failure(error);
            }
        };

        new OneDriveClient.Builder()
                .fromConfig(this.createConfig())
                .loginAndBuildClient(activity, callback);
    }

    /**
     * A null token is skipped, leaving any previously stored pair in place. commit writes
     * synchronously, before finish is called.
     */
    private static void storeAuth(String authToken, Context context) {
        String key = authToken;
        if (key != null) {
            SharedPreferences prefs = AppContext.getAccountPreferences(context);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString(OneDriveActivity.ACCESS_KEY_NAME, OneDriveActivity.OAUTH_2);
            edit.putString(OneDriveActivity.ACCESS_SECRET_NAME, key);
            edit.commit();
        }
    }

    /**
     * Removes both entries, so getAccessToken returns null until the next login.
     */
    public static void clearKeys(Context context) {
        SharedPreferences prefs = AppContext.getAccountPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove(ACCESS_KEY_NAME);
        edit.remove(ACCESS_SECRET_NAME);
        edit.commit();
    }

    public static String getAccessToken(Context context) {
        SharedPreferences prefs = AppContext.getAccountPreferences(context);

        String key = prefs.getString(OneDriveActivity.ACCESS_KEY_NAME, null);
        String authToken = prefs.getString(OneDriveActivity.ACCESS_SECRET_NAME, null);
        // Both entries must be present, non-empty and the marker equal to OAUTH_2. For example, a
        // key of "oauth2:" with the token "abc" yields "abc", while an empty token yields null.
        if (key != null && authToken != null && key.length() != 0 && authToken.length() != 0 && key.equals(OAUTH_2)) {

            return authToken;
        } else {
            return null;
        }
    }

    /**
     * Static fields are initialised when the class loads, before any of these methods can run, so
     * storeAuth and getAccessToken see this value despite its position.
     */
    private static String OAUTH_2 = "oauth2:";

}
