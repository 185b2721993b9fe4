/*
 * Signs the user into a Google account with full Drive scope, fetches an OAuth access token off
 * the main thread, and places a Drive client built from that token in the shared Google Drive
 * cloud holder before finishing with RESULT_OK. onCreate starts the flow only when the holder has
 * no service yet. It checks Play services, then getUsername either starts a token request or
 * launches the sign-in screen. The sign-in result arrives in onActivityResult, which stores the
 * email in account preferences and starts AccessGoogleDriveTask. That task's onPostExecute builds
 * the Drive client and clears the running flag. clearKeys undoes the stored name and the held
 * service.
 */
package com.selberen.bestcrypt.activity.cloud.googledrive;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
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
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.HttpRequestInitializer;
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

public class GoogleDriveActivityV3 extends CloudActivity {

	private static final int REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR = 1001;
	private static final int REQUEST_CODE_PICK_ACCOUNT = 1002;
	private static final int REQUEST_CODE_RECOVER_FROM_AUTH_ERROR = 1003;
	public static final String KEY_ACCOUNT_NAME = "account_name";
	public static final String BASE_URL_PROPERTY = "googledrive.base.url";
	private static final String TAG = "AuthTask";
	private static String token;
	private AccessGoogleDriveTask accessGoogleDriveTask;
	/**
	 * Set to true when AccessGoogleDriveTask starts and back to false at the end of onPostExecute;
	 * while it is true, getUsername and connectToCloudMod start no second token request.
	 */
	private boolean isConnectCloudJobRunning;

	private static final int RC_SIGN_IN = 9001;
	private GoogleSignInClient googleSignInClient;
	/**
	 * Filled only by a successful RC_SIGN_IN result, so on a fresh launch getUsername finds it
	 * null and opens the sign-in screen even when a last signed-in account exists.
	 */
	private GoogleSignInAccount account;

	/**
	 * Removes the stored account name and drops the Drive service held by the shared cloud holder;
	 * onCreate tests that holder, so the next launch goes through sign-in again.
	 */
	public static void clearKeys(Context context) {
		removeAccount(context);
		Clouds.GOOGLE_DRIVE.getGoogleDrive().removeService();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_googledrive);

		// When a Drive service already exists, nothing is started and googleSignInClient stays
		// null; pickUserAccount depends on the client built in this branch.
		if (Clouds.GOOGLE_DRIVE.getGoogleDrive().getService() == null) {
			// The email becomes the stored account name, and the Drive scope here matches the one
			// AccessGoogleDriveTask asks a token for.
			GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
					.requestEmail()
					.requestScopes(new Scope("https://www.googleapis.com/auth/drive"))
					.build();

			googleSignInClient = GoogleSignIn.getClient(this, gso);

			// If this returns false, the flow resumes from onActivityResult after the Play
			// services dialog, or the activity has already finished.
			if (arePlayServicesAccessible()) {
				getUsername();
			}
		}
	}

	/**
	 * Returns true only for SUCCESS and false in both other cases. A recoverable status shows the
	 * Play services dialog, whose result returns under
	 * REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR. Any other status cancels and finishes.
	 */
	private boolean arePlayServicesAccessible() {
		// Check that Google Play services is available
		int connectionStatusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (connectionStatusCode == ConnectionResult.SUCCESS) {
			return true;
		} else if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode)) {
			showErrorDialog(connectionStatusCode);
		} else {
			Toast.makeText(this, "This device is not supported.", Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED);
			finish();
		}
		return false;
	}

	private void showErrorDialog(int code) {
		Dialog dialog = GooglePlayServicesUtil.getErrorDialog(code, this, REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR);
		dialog.show();
	}

	/**
	 * Keeps the stored account name in step with the sign-in library's cached account: with no
	 * cached account the name is removed, otherwise it is overwritten with that account's email.
	 */
	private boolean isUserAccountSelected() {

		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
		if (account == null) {
			removeAccount(this);
		} else {
			setAccountName(account.getEmail(), this);
		}

		return account != null;
	}

	/**
	 * The chosen account comes back to onActivityResult under RC_SIGN_IN.
	 */
	private void pickUserAccount() {

		Intent signInIntent = googleSignInClient.getSignInIntent();
		startActivityForResult(signInIntent, RC_SIGN_IN);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The handled codes return early except RC_SIGN_IN, which breaks and so also reaches
		// super.onActivityResult. A result code other than OK or CANCELED leaves the activity open
		// with nothing started.
		switch (requestCode) {
			case REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR:
				if (resultCode == RESULT_OK) {
					getUsername();
				} else if (resultCode == RESULT_CANCELED) {
					Toast.makeText(this, "Google Play Services must be installed and up-to-date.", Toast.LENGTH_SHORT).show();
					setResult(RESULT_CANCELED);
					finish();
				}
				return;
			case REQUEST_CODE_PICK_ACCOUNT:
				if (resultCode == RESULT_OK) {
					String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
					setAccountName(accountName, this);
					getUsername();
				} else if (resultCode == RESULT_CANCELED) {
					Toast.makeText(this, "This application requires a Google account.", Toast.LENGTH_SHORT).show();
					setResult(RESULT_CANCELED);
					finish();
				}
				return;
			// getResult throws ApiException when sign-in failed. A cancelled sign-in falls through
			// silently and leaves the activity open.
			case RC_SIGN_IN:
				if (resultCode == RESULT_OK) {
					if (data != null) {
						Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
						try {
							account = task.getResult(ApiException.class);
							String email = account.getEmail();
							setAccountName(email, getApplicationContext());
							connectToCloudMod(account, getApplicationContext());
							Toast.makeText(this, "Signed in as " + account.getEmail(), Toast.LENGTH_SHORT).show();
						} catch (ApiException e) {
							e.printStackTrace();
							Toast.makeText(this, "Sign in failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();

						}
					} else {
						System.out.println("Sign in failed: no data!");

					}
				}
				break;
			// After the user grants consent, getUsername runs again; because account was set by
			// the earlier sign-in, it goes straight to a new token request. Cancelling clears the
			// stored name and finishes.
			case REQUEST_CODE_RECOVER_FROM_AUTH_ERROR:
				if (resultCode == RESULT_OK) {
					getUsername();
				} else if (resultCode == RESULT_CANCELED) {
					removeAccount(this);
					setResult(RESULT_CANCELED);
					finish();
				}
				return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A new task starts only when none exists or the previous one has reached onPostExecute. For
	 * example, a second call while a token request is in flight is ignored.
	 */
	private void connectToCloudMod(GoogleSignInAccount account, Context context) {
		if (Connectivity.isConnected(this)) {
			if (accessGoogleDriveTask == null || !isConnectCloudJobRunning) {
				accessGoogleDriveTask = (AccessGoogleDriveTask) new AccessGoogleDriveTask()
						.execute(account);
				isConnectCloudJobRunning = true;
			}
		} else {
			Toast.makeText(this, getString(R.string.no_cloud_connection, GoogleDriveCloud.CLOUD_TYPE), Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Decision order: with no cached sign-in, open sign-in. With no network, only a toast is
	 * shown. A running job means nothing happens. Otherwise, a known account goes to
	 * connectToCloudMod and an unknown one goes to sign-in.
	 */
	private void getUsername() {
		if (isUserAccountSelected()) {
			if (Connectivity.isConnected(this)) {
				if (!isConnectCloudJobRunning) {
					if (account != null) {
						connectToCloudMod(account, getApplicationContext());
					} else {
						pickUserAccount();
					}
				}
			} else {
				Toast.makeText(this, getString(R.string.no_cloud_connection, GoogleDriveCloud.CLOUD_TYPE),
						Toast.LENGTH_LONG)
						.show();
			}
		} else {
			pickUserAccount();
		}
	}

	@Override
	protected void onDestroy() {
		if (accessGoogleDriveTask != null) {
			// cancel(true) may interrupt getToken. A cancelled task never reaches onPostExecute,
			// so no Drive client is installed after the activity is gone.
			accessGoogleDriveTask.cancel(true);
		}
		super.onDestroy();
	}

	private void showAlert(String title, String message) {
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton("OK", (dialog, which) -> {
					// Just dismiss the dialog
				})
				.show();
	}

	private static Account getGoogleAccountByName(Context context, String name) {
		if (name != null) {
			AccountManager accountManager = AccountManager.get(context);
			Account[] accounts = accountManager.getAccountsByType("com.google");
			for (Account account : accounts) {
				if (name.equals(account.name))
					return account;
			}
		}
		return null;
	}

	private String getAccountName(Context context) {
		SharedPreferences prefs = AppContext.getAccountPreferences(context);
		return prefs.getString(KEY_ACCOUNT_NAME, null);
	}

	/**
	 * apply writes asynchronously, so a read right after this call in another process may still
	 * see the old value.
	 */
	private static void setAccountName(String name, Context context) {
		SharedPreferences.Editor prefs = AppContext.getAccountPreferences(context).edit();
		prefs.putString(KEY_ACCOUNT_NAME, name);
		prefs.apply();
	}

	private static void removeAccount(Context context) {
		SharedPreferences.Editor prefs = AppContext.getAccountPreferences(context).edit();
		prefs.remove(KEY_ACCOUNT_NAME);
		prefs.apply();
	}

	public boolean hasPermission(String name) {
		return checkCallingOrSelfPermission(name) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * The token is fetched in doInBackground, off the UI thread as GoogleAuthUtil requires, while
	 * the Drive client is built and the activity finished in onPostExecute on the UI thread.
	 */
	private class AccessGoogleDriveTask extends AsyncTask<GoogleSignInAccount, Void, String> {

		@Override
		protected String doInBackground(GoogleSignInAccount... params) {
			// The "oauth2:" prefix tells GoogleAuthUtil that an OAuth 2 scope list follows.
			String scope = "oauth2:https://www.googleapis.com/auth/drive";
			try {
				GoogleSignInAccount account = params[0];
				Account user = account.getAccount();
				return GoogleAuthUtil.getToken(GoogleDriveActivityV3.this, user, scope);
			} catch (UserRecoverableAuthException userRecoverableException) {
				System.out.println("=== UserRecoverableAuthException Occurred ===");
				System.out.println("Exception Message: " + userRecoverableException.getMessage());

				Intent recoveryIntent = userRecoverableException.getIntent();
				if (recoveryIntent != null) {
					System.out.println("Recovery Intent URI: " + recoveryIntent.toUri(Intent.URI_INTENT_SCHEME));
				} else {
					System.out.println("Recovery Intent: null");
				}

				System.out.println("Stack Trace:");
				for (StackTraceElement element : userRecoverableException.getStackTrace()) {
					System.out.println("\t at " + element.toString());
				}

				System.out.println("=== End of Exception Details ===");
				String recoveryUri = recoveryIntent != null ? recoveryIntent.toUri(Intent.URI_INTENT_SCHEME) : "null";
				// Dialogs must be shown from the UI thread
				runOnUiThread(() -> showAlert("UserRecoverableAuthException Occurred",
						"Exception Message: " + userRecoverableException.getMessage() + "\n\nRecovery Intent URI: " + recoveryUri));
				if (recoveryIntent != null) {
					runOnUiThread(() -> startActivityForResult(recoveryIntent, REQUEST_CODE_RECOVER_FROM_AUTH_ERROR));
				}
			} catch (IOException | GoogleAuthException e) {
				// Network and other auth failures only log and alert; no retry is scheduled and
				// the activity stays open.
				Log.e(TAG, "Error retrieving access token", e);
				runOnUiThread(() -> showAlert("IOException Occurred",
						"Exception Message: " + e.getMessage()));
			}
			return null;
		}

		@Override
		protected void onPostExecute(String token) {

			if (token != null) {
				Log.d(TAG, "Access token retrieved");
				GoogleCredential credentials = new GoogleCredential().setAccessToken(token);
				HttpRequestInitializer requestInitializer = request -> {
					// 180000 ms is three minutes, applied to both connect and read on every Drive
					// request, before the credential adds its authorization header.
					request.setConnectTimeout(180000);
					request.setReadTimeout(180000);
					credentials.initialize(request);
				};

				Drive.Builder builder = new Drive.Builder(AndroidHttp.newCompatibleTransport(),
						new GsonFactory(), requestInitializer)
						.setApplicationName(getString(R.string.app_name));
				// The system property points the client at a replacement of the Drive host
				String baseUrl = System.getProperty(BASE_URL_PROPERTY);
				if (baseUrl != null && baseUrl.length() > 0) {
					// The regex replaces any run of trailing slashes, including none, with exactly
					// one. So a base ending in two slashes ends in one, and a base with none gains
					// one.
					builder.setRootUrl(baseUrl.replaceFirst("/*$", "/"));
				}
				Drive googleDriveService = builder.build();

				if (googleDriveService != null) {
					// Storing the service in the shared holder makes onCreate skip sign-in on a
					// later launch.
					Clouds.GOOGLE_DRIVE.getGoogleDrive().setService(googleDriveService);
					setResult(RESULT_OK);
					finish();
				} else {
					// Between Marshmallow and Nougat MR1, as SecondaryCards defines them, the
					// failure message asks for the contacts permission. Other versions get the
					// generic connection failure.
					if (SecondaryCards.isMarshmallowAndHigher() && SecondaryCards.isNougatMR1AndLower()) {
						Toast.makeText(GoogleDriveActivityV3.this, R.string.permission_ask_contacts, Toast.LENGTH_LONG)
								.show();
					} else {
						Toast.makeText(GoogleDriveActivityV3.this, R.string.google_drive_connection_failure,
								Toast.LENGTH_LONG).show();
					}
				}
			} else {
				Log.e(TAG, "Failed to retrieve access token");
			}
			// Reset whatever the outcome, so a later sign-in result or consent recovery can start
			// a fresh token request.
			isConnectCloudJobRunning = false;

		}
	}

}
