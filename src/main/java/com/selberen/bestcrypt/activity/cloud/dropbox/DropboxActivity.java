package com.selberen.bestcrypt.activity.cloud.dropbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;
import com.selberen.bestcrypt.AppContext;
import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.activity.cloud.CloudActivity;
import com.selberen.bestcrypt.cloud.Clouds;

import java.io.IOException;
import java.util.UUID;

/**
 * Dropbox sign-in screen. The button signs in (or reuses the stored token), stores the token where
 * DropboxCloud looks for it, hands a DbxClientV2 to Clouds.DROPBOX and finishes with RESULT_OK.
 * Sign-in is a stand-in that yields a test account's token without a network. The client talks to
 * the service's own hosts unless the system property "dropbox.base.url" (for example
 * http://127.0.0.1:8080) points it at a replacement server.
 */
public class DropboxActivity extends CloudActivity {

    public static final String ACCESS_KEY_NAME = "ACCESS_KEY_DROPBOX";
    public static final String ACCESS_SECRET_NAME = "ACCESS_SECRET_DROPBOX";
    public static final String BASE_URL_PROPERTY = "dropbox.base.url";

    private static final String OAUTH_2 = "oauth2:";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dropbox);

        findViewById(R.id.auth_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String token = getAccessToken(DropboxActivity.this);
                if (token == null) {
                    token = signIn();
                    storeAuth(token, DropboxActivity.this);
                }
                Clouds.DROPBOX.getDropbox().setService(createClient(token), token);
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    /**
     * Stand-in for the Dropbox sign-in: a test account's token, made without a network.
     */
    private static String signIn() {
        return "dropbox-test-" + UUID.randomUUID();
    }

    private DbxClientV2 createClient(String token) {
        DbxRequestConfig.Builder config = DbxRequestConfig.newBuilder(getPackageName());
        final String baseUrl = System.getProperty(BASE_URL_PROPERTY);
        if (baseUrl != null && baseUrl.length() > 0) {
            // The SDK always builds https://<host>/...; the scheme and host are swapped for the
            // replacement server's.
            config.withHttpRequestor(new HttpRequestor() {
                private final HttpRequestor standard = StandardHttpRequestor.INSTANCE;

                private String local(String url) {
                    return url.replaceFirst("^https://[^/]+", baseUrl.replaceFirst("/+$", ""));
                }

                @Override
                public Response doGet(String url, Iterable<Header> headers) throws IOException {
                    return standard.doGet(local(url), headers);
                }

                @Override
                public Uploader startPost(String url, Iterable<Header> headers) throws IOException {
                    return standard.startPost(local(url), headers);
                }

                @Override
                public Uploader startPostInStreamingMode(String url, Iterable<Header> headers) throws IOException {
                    return standard.startPostInStreamingMode(local(url), headers);
                }

                @Override
                public Uploader startPut(String url, Iterable<Header> headers) throws IOException {
                    return standard.startPut(local(url), headers);
                }
            });
        }
        return new DbxClientV2(config.build(), token);
    }

    /**
     * Saves the OAUTH_2 marker under ACCESS_KEY_NAME and the token under ACCESS_SECRET_NAME.
     */
    private static void storeAuth(String token, Context context) {
        SharedPreferences.Editor editor = AppContext.getAccountPreferences(context).edit();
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

    /**
     * Returns the stored token only when both entries are non-empty and the key is the OAUTH_2
     * marker; otherwise null.
     */
    public static String getAccessToken(Context context) {
        SharedPreferences prefs = AppContext.getAccountPreferences(context);
        String key = prefs.getString(ACCESS_KEY_NAME, null);
        String secret = prefs.getString(ACCESS_SECRET_NAME, null);
        if (OAUTH_2.equals(key) && secret != null && secret.length() > 0) {
            return secret;
        }
        return null;
    }
}
