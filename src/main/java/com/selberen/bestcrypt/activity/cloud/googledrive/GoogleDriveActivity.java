/*
 * Connects the app to Google Drive. It checks that Google Play Services work and that a Google
 * account name is saved in the account preferences and still exists on the device, then fetches an
 * OAuth token and a Drive client on a background AsyncTask. The Drive client is kept only after a
 * test request succeeds; it is then stored in Clouds.GOOGLE_DRIVE and the activity finishes with
 * RESULT_OK. Steps that need the user (Play Services repair, account choice, consent) start other
 * activities, and onActivityResult either resumes by calling getUsername again or cancels and
 * finishes. clearKeys lets other code forget the saved account and the Drive client.
 */
package com.selberen.bestcrypt.activity.cloud.googledrive;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.selberen.bestcrypt.AppContext;
import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.activity.cloud.CloudActivity;
import com.selberen.bestcrypt.cloud.Clouds;
import com.selberen.bestcrypt.cloud.GoogleDriveCloud;
import com.selberen.bestcrypt.file.removable.SecondaryCards;
import com.selberen.bestcrypt.misc.Connectivity;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class GoogleDriveActivity extends CloudActivity {

    public static final String KEY_ACCOUNT_NAME = "account_name";

    /**
     * Request codes that route the results of the Play Services repair dialog, the account chooser
     * and the auth consent screen back into onActivityResult.
     */
    private static final int REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR = 1001;
    private static final int REQUEST_CODE_PICK_ACCOUNT = 1002;
    private static final int REQUEST_CODE_RECOVER_FROM_AUTH_ERROR = 1003;
    private static final String TAG = "AuthTask";

    /**
     * Holds the last token returned by fetchToken; it is static, so every instance shares it.
     */
    private static String token;

    /**
     * getUsername reuses or replaces this task so that at most one runs at a time, and onDestroy
     * cancels it.
     */
    private AccessGoogleDriveTask accessGoogleDriveTask;


    public static void clearKeys(Context context) {
        removeAccount(context);
        Clouds.GOOGLE_DRIVE.getGoogleDrive().removeService();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_googledrive);

        // Sign-in starts only when no Drive client is held yet; if one is already held, nothing is
        // started. Each check either passes or starts its own recovery screen, so getUsername is
        // reached directly only when Play Services work and a saved account exists.
        if (Clouds.GOOGLE_DRIVE.getGoogleDrive().getService() == null) {
            if (arePlayServicesAccessible() && isUserAccountSelected()) {
                getUsername();
            }
        }
    }

    private boolean arePlayServicesAccessible() {
        int connectionStatusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // Returns false on any non-success status. A recoverable status shows the repair dialog,
        // whose outcome comes back under code 1001; any other status cancels and finishes the
        // activity.
        if (connectionStatusCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode)) {
                showErrorDialog(connectionStatusCode);
            } else {
                Toast.makeText(this, "This device is not supported.", Toast.LENGTH_LONG).show();
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
            return false;
        }
        return true;
    }

    private void showErrorDialog(int connectionStatusCode) {
        Dialog dialog = GooglePlayServicesUtil.getErrorDialog(connectionStatusCode, this, REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR);
        dialog.show();
    }

    private boolean isUserAccountSelected() {
        String currentAccount = getAccountName(this);

        // With no saved name, the chooser opens. A saved name that is no longer among the device's
        // Google accounts is removed first, then the chooser opens. Returns true only for a saved
        // name that matches a device account.
        if (currentAccount == null) {
            pickUserAccount();
            return false;
        }

        Account account = getGoogleAccountByName(this, currentAccount);
        if (account == null) {
            removeAccount(this);
            pickUserAccount();
            return false;
        }

        return true;
    }

    private void pickUserAccount() {
        String[] accountTypes = new String[]{"com.google"};
        // The chooser lists only accounts of type com.google, and its result comes back under
        // REQUEST_CODE_PICK_ACCOUNT.
        Intent intent = AccountPicker.newChooseAccountIntent(null, null, accountTypes,
                true, null, null, null, null);
        startActivityForResult(intent, REQUEST_CODE_PICK_ACCOUNT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For these three request codes, result codes other than OK and CANCELED are ignored, so
        // the activity stays open.
        switch (requestCode) {

            case REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR:
                if (resultCode == RESULT_OK) {
                    getUsername();
                } else if (resultCode == RESULT_CANCELED) {
                    Toast.makeText(this, "Google Play Services must be installed and up-to-date.", Toast.LENGTH_SHORT).show();
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
                break;
            case REQUEST_CODE_PICK_ACCOUNT:
                if (resultCode == RESULT_OK) {
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    // apply updates the in-memory preferences at once, so getUsername reads the
                    // chosen name back straight away.
                    setAccountName(accountName, this);
                    getUsername();
                } else if (resultCode == RESULT_CANCELED) {
                    Toast.makeText(this, "This application requires a Google account.", Toast.LENGTH_SHORT).show();
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
                break;
            case REQUEST_CODE_RECOVER_FROM_AUTH_ERROR:
                if (resultCode == RESULT_OK) {
                    getUsername();
                } else if (resultCode == RESULT_CANCELED) {
                    // Declining consent forgets the saved account, so the next start opens the
                    // chooser again.
                    removeAccount(this);
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    private void getUsername() {
        // Starts the token and Drive fetch. Without a saved account it opens the chooser instead,
        // and without a connection it only shows a toast and leaves the activity open.
        String account = getAccountName(this);
        if (account == null)
            pickUserAccount();
        else {
            if (Connectivity.isConnected(this)) {
                // An AsyncTask can run only once, so a null or finished task is replaced. A
                // running task turns this call into a no-op, and a pending task is executed as it
                // is.
                if (accessGoogleDriveTask == null || accessGoogleDriveTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                    accessGoogleDriveTask = new AccessGoogleDriveTask();
                } else if (accessGoogleDriveTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                    return;
                }
                accessGoogleDriveTask.execute();

            } else {
                Toast.makeText(this, getString(R.string.no_cloud_connection, GoogleDriveCloud.CLOUD_TYPE), Toast.LENGTH_LONG).show();
            }
        }
    }


    @Override
    protected void onDestroy() {
        if (accessGoogleDriveTask != null) {
            // cancel(true) interrupts the background work, and a cancelled AsyncTask skips
            // onPostExecute, so no result is set on a destroyed activity.
            accessGoogleDriveTask.cancel(true);
        }
        super.onDestroy();
    }


    private Drive getDriveService(GoogleAccountCredential credential) {
        // Runs inside doInBackground. The about request with all fields is a probe: executing it
        // makes bad credentials fail here, and an error that needs consent launches the consent
        // screen under code 1003. Returns the client only if the probe succeeds, otherwise null.
        Drive service = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential).build();
        try {
            Drive.About.Get request = service.about().get().setFields("*");
            request.execute();
            return service;
        } catch (UserRecoverableAuthIOException e) {
            Intent i = e.getIntent();
            if (i != null) {
                startActivityForResult(i, REQUEST_CODE_RECOVER_FROM_AUTH_ERROR);
            } else {
                Log.e(TAG, "UserRecoverableAuthIOException intent is null!: " + e.getMessage());
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private GoogleAccountCredential fetchToken() throws IOException {
        List<String> scopes = Arrays.asList("https://www.googleapis.com/auth/drive");
        // Requests the full Drive scope for the saved account name. getToken blocks, which is why
        // this is called from doInBackground.
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), scopes);
        credential.setSelectedAccountName(getAccountName(this));
        try {
            token = credential.getToken();
            return credential;
        } catch (GooglePlayServicesAvailabilityException playEx) {
            showErrorDialog(playEx.getConnectionStatusCode());
        } catch (UserRecoverableAuthException userAuthEx) {
            Log.e("OAUTH", "Intent: " + userAuthEx.getIntent().toUri(1));
            Intent i = userAuthEx.getIntent();
            if (i != null) {
                startActivityForResult(i, REQUEST_CODE_RECOVER_FROM_AUTH_ERROR);
            } else {
                Log.e(TAG, "UserRecoverableAuthException intent is null!: " + userAuthEx.getMessage());
                userAuthEx.printStackTrace();
            }
        } catch (GoogleAuthException fatalAuthEx) {
            Log.e(TAG, "Unrecoverable error: " + fatalAuthEx.getMessage());
        } catch (IOException ex) {
            Log.e(TAG, "IOException: " + ex.getMessage());
        }

        return null;
    }

    private static Account getGoogleAccountByName(Context context, String accountName) {
        // Looks for an exact, case-sensitive match on the account name among the device's
        // com.google accounts; a null name or no match returns null.
        if (accountName != null) {
            AccountManager manager = AccountManager.get(context);
            Account[] accounts = manager.getAccountsByType("com.google");
            for (Account account : accounts) {
                if (accountName.equals(account.name))
                    return account;
            }
        }
        return null;
    }

    private String getAccountName(Context context) {
        return AppContext.getAccountPreferences(context).getString(KEY_ACCOUNT_NAME, null);
    }

    private static void setAccountName(String accountName, Context context) {
        SharedPreferences.Editor editor = AppContext.getAccountPreferences(context).edit();
        editor.putString(KEY_ACCOUNT_NAME, accountName);
        editor.apply();
    }

    private static void removeAccount(Context context) {
        SharedPreferences.Editor editor = AppContext.getAccountPreferences(context).edit();
        editor.remove(KEY_ACCOUNT_NAME);
        editor.apply();
    }

    public boolean hasPermission(String permission) {
        return checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private class AccessGoogleDriveTask extends AsyncTask<Void, Void, Drive> {

        @Override
        protected Drive doInBackground(Void... ignored) {
            // Any exception in fetchToken or getDriveService ends in a null result, which
            // onPostExecute reports as a failure.
            Drive mService = null;
            try {
                GoogleAccountCredential credential = fetchToken();
                if (credential != null)
                    mService = getDriveService(credential);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return mService;
        }

        @Override
        protected void onPostExecute(Drive output) {
            // On failure the activity stays open and shows a toast. The contacts-permission hint
            // appears only when both SecondaryCards checks pass and GET_ACCOUNTS is not granted;
            // otherwise the generic connection failure is shown.
            if (output != null) {
                Clouds.GOOGLE_DRIVE.getGoogleDrive().setService(output);
                setResult(RESULT_OK);
                finish();
            } else {
                if (SecondaryCards.isMarshmallowAndHigher()
                        && SecondaryCards.isNougatMR1AndLower()
                        && !hasPermission(Manifest.permission.GET_ACCOUNTS)) {
                    Toast.makeText(GoogleDriveActivity.this, R.string.permission_ask_contacts, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(GoogleDriveActivity.this, R.string.google_drive_connection_failure, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
