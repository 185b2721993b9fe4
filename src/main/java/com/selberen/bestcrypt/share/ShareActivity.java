/*
 * Screen for adding or reopening an SMB share from a server address, shared folder, short name and
 * either anonymous access or a user name and password. Intent extras prefill the fields; a submit
 * either returns at once when the named share already has a live connection or builds an
 * SmbConnection in AccessShareTask. On success the connection is registered with Shares under the
 * prettyTitle name and that title is returned as the result. The click handler, the task and the
 * result code share the serverAddress, sharedFolder and shareTitle fields.
 */
package com.selberen.bestcrypt.share;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.hierynomus.security.bc.BCSecurityProvider;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.activity.cloud.CloudActivity;
import com.selberen.bestcrypt.crypt.Storages;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.share.wrapper.SmbConnection;
import com.selberen.bestcrypt.filter.AlphaNumericFilter;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.text.CaseUtils;

public class ShareActivity extends CloudActivity {

    private static final String TAG = "ShareActivity";

    public static final String EXTRA_SHARE_TITLE = "EXTRA_SHARE_TITLE";
    public static final String EXTRA_SHARE_SERVER_NAME = "EXTRA_SHARE_SERVER_NAME";
    public static final String EXTRA_SHARE_ROOT_NAME = "EXTRA_SHARE_ROOT_NAME";
    public static final String EXTRA_SHARE_USER_NAME = "EXTRA_SHARE_USER_NAME";
    /**
     * Bundle key for the anonymous checkbox across recreation; unlike the other EXTRA_ keys it is
     * read from saved state, not from the intent.
     */
    public static final String EXTRA_ANONYMOUS_IS_CHECKED = "EXTRA_ANONYMOUS_IS_CHECKED";

    private Button submitBtn;
    private EditText serverAddressEt;
    private EditText sharedFolderEt;
    private EditText shortNameEt;
    private EditText userNameEt;
    private EditText passwordEt;
    private CheckBox anonymousCheck;
    private LinearLayout credentials;

    /**
     * These start as the intent extras and are overwritten with the typed, trimmed text on each
     * submit that gets past the live-connection check.
     */
    private String shareTitle;
    private String serverAddress;
    private String sharedFolder;
    private String userName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share);
        // With no saved state the checkbox starts checked, so a fresh screen shows anonymous
        // access and hides the credential fields.
        final boolean anonymousIsChecked = savedInstanceState == null || savedInstanceState.getBoolean(EXTRA_ANONYMOUS_IS_CHECKED);
        serverAddressEt = findViewById(R.id.server_address);
        sharedFolderEt = findViewById(R.id.shared_folder);
        shortNameEt = findViewById(R.id.short_name);
        shortNameEt.setFilters(new InputFilter[]{new AlphaNumericFilter()});
        userNameEt = findViewById(R.id.user_name);
        passwordEt = findViewById(R.id.password);
        credentials = findViewById(R.id.credentials);

        anonymousCheck = findViewById(R.id.check_anonymous);
        anonymousCheck.setChecked(anonymousIsChecked);
        // Hides the credentials block when anonymous is checked and shows it otherwise; the same
        // rule is applied once below for the initial state.
        anonymousCheck.setOnClickListener(v -> {
            credentials = findViewById(R.id.credentials);
            credentials.setVisibility(anonymousCheck.isChecked() ? View.GONE : View.VISIBLE);
        });

        credentials.setVisibility(anonymousCheck.isChecked() ? View.GONE : View.VISIBLE);

        submitBtn = findViewById(R.id.auth_button);
        Button sharesButton = findViewById(R.id.shares_button);
        sharesButton.setOnClickListener(v -> {
            Intent shareListIntent = new Intent(this, ShareListActivity.class);
            startActivity(shareListIntent);
        });

        shareTitle = getIntent().getStringExtra(EXTRA_SHARE_TITLE);
        serverAddress = getIntent().getStringExtra(EXTRA_SHARE_SERVER_NAME);
        sharedFolder = getIntent().getStringExtra(EXTRA_SHARE_ROOT_NAME);
        userName = getIntent().getStringExtra(EXTRA_SHARE_USER_NAME);
        // A null extra leaves its field empty, as when adding a new share.
        if (shareTitle != null) shortNameEt.setText(shareTitle);
        if (serverAddress != null) serverAddressEt.setText(serverAddress);
        if (sharedFolder != null) sharedFolderEt.setText(sharedFolder);
        if (userName != null) userNameEt.setText(userName);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(EXTRA_ANONYMOUS_IS_CHECKED, anonymousCheck.isChecked());
    }

    @Override
    protected void onResume() {
        super.onResume();
        submitBtn.setOnClickListener(v -> {
            // A share opened with all three values and a live connection needs no new login, so
            // the activity returns RESULT_OK with its title at once. After an earlier submit the
            // fields hold the typed values, so this can also match on a retry.
            if (serverAddress != null && sharedFolder != null && shareTitle!= null &&
                    Shares.getInstance().getService(shareTitle) != null && Shares.getInstance().getService(shareTitle).isConnectionAlive()) {
                setResultIntent(RESULT_OK);
                finish();
                return;
            }
            // Before reconnecting, open storages on the share's root are dropped if Shares reports
            // that root as on a disconnected share.
            IFile file = Shares.getInstance().getRoot(shareTitle);
            if (Shares.isOnDisconnectedShare(file, this))
                Storages.removeFromOpenStoragesOnShare(file);
            serverAddress = serverAddressEt.getText().toString().trim();
            sharedFolder = sharedFolderEt.getText().toString().trim();
            shareTitle = shortNameEt.getText().toString().trim();
            // All three fields are required; whitespace-only input counts as empty after the trim.
            if (serverAddress.isEmpty() || sharedFolder.isEmpty() || shareTitle.isEmpty()) {
                showToast("Please fill server address, shared folder and assign a short name for this share!");
                return;
            }
            // Stays null when credentials are incomplete, which keeps the task from starting.
            AuthenticationContext context = null;
            if (anonymousCheck.isChecked()) {
                context = AuthenticationContext.anonymous();
            } else {
                String userName = userNameEt.getText().toString();
                String password = passwordEt.getText().toString();
                // Both a user name and a password must be non-empty; the domain is passed as an
                // empty string.
                if ((!userName.isEmpty() && !password.isEmpty())) {
                    context = new AuthenticationContext(userName, password.toCharArray(), "");
                } else {
                    showToast(getString(R.string.no_credentials));
                }
            }
            if (context != null) {
                // Disabled until onPostExecute re-enables it, so a second tap can't start a
                // parallel connection attempt.
                submitBtn.setEnabled(false);
                AccessShareTask task = new AccessShareTask(context);
                task.execute();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // A blank short name falls back to server/folder, e.g. "nas" and "docs" give "nas/docs",
        // so the result still carries a title.
        shareTitle = shortNameEt.getText().toString().trim();
        if (shareTitle.isEmpty()) shareTitle = serverAddress + "/" + sharedFolder;
        setResultIntent(RESULT_CANCELED);
        super.onBackPressed();
    }

    private void setResultIntent(int resultCode) {
        Intent intent = new Intent().setPackage(getPackageName());
        // The same key as the one passed to addService, e.g. "my share" becomes "MyShare".
        intent.putExtra(EXTRA_SHARE_TITLE, prettyTitle());
        setResult(resultCode, intent);
    }

    /** A saved share's name stays as it is; a new one is camel-cased. */
    private String prettyTitle() {
        return Shares.getUrl(shareTitle, this) != null ? shareTitle : CaseUtils.toCamelCase(shareTitle, true);
    }

    /**
     * Opens the SMB connection off the main thread; as an inner class it reads serverAddress and
     * sharedFolder from the activity when it runs, not when it is created.
     */
    private class AccessShareTask extends AsyncTask<Void, Void, SmbConnection> {

        private final AuthenticationContext authenticationContext;


        public AccessShareTask(AuthenticationContext authenticationContext) {
            this.authenticationContext = authenticationContext;
        }

        @Override
        protected SmbConnection doInBackground(Void... voids) {
            SmbConnection access;
            try {
                // Negotiates across SMB dialects, uses the BouncyCastle provider for crypto,
                // requires message signing, and allows 300 seconds for socket and request
                // operations.
                SmbConfig config = SmbConfig.builder()
                        .withMultiProtocolNegotiate(true)
                        .withSecurityProvider(new BCSecurityProvider())
                        .withSigningRequired(true)
                        .withTimeout(300, TimeUnit.SECONDS) // Read, write and transaction timeouts
                        .withSoTimeout(300, TimeUnit.SECONDS) // Socket timeout
                        .build();
                access = new SmbConnection(serverAddress, sharedFolder, authenticationContext, config);

            } catch (Exception e) {
                access = null;
                Log.i(TAG, "Error authenticating", e);
            }
            return access;
        }

        @Override
        protected void onPostExecute(SmbConnection smbConnection) {
            // Re-enabled first so the user can retry after any of the failures below.
            submitBtn.setEnabled(true);
            if (smbConnection == null) {
                showToast("Couldn't authenticate with /" + serverAddress + "/" + sharedFolder);
            } else {
                try {
                    String prettyTitle = prettyTitle();
                    if (smbConnection.isConnectionAlive()) {
                        String userName = authenticationContext.getUsername();
                        URI shareUri = new URI("smb", userName, serverAddress, 445, "/" + sharedFolder, null, null);
                        // A false result is treated as a title already in use and shown as
                        // share_exists.
                        boolean result = Shares.getInstance().addService(prettyTitle, shareUri, smbConnection, ShareActivity.this);
                        if (result) {
                            // From API 33 on, the broadcast goes through LocalBroadcastManager;
                            // older versions use a system broadcast restricted to this package,
                            // with the same action string.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                LocalBroadcastManager.getInstance(ShareActivity.this).sendBroadcast(new Intent("com.selberen.bestcrypt.action.ACTION_SHARE_DELETED").setPackage(getPackageName()));
                            } else {
                                sendBroadcast(new Intent("com.selberen.bestcrypt.action.ACTION_SHARE_DELETED").setPackage(getPackageName()));
                            }
                            setResultIntent(RESULT_OK);
                            finish();
                        } else {
                            showToast(getString(R.string.share_exists));
                        }
                    } else {
                        showToast(getString(R.string.share_not_connected));
                    }
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                    showToast("Can't store share settings!");
                }
            }
        }
    }

    private void showToast(String message) {
        Toast.makeText(ShareActivity.this, message, Toast.LENGTH_LONG).show();
    }
}
