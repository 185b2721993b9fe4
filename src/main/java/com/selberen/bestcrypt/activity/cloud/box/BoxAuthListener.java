/*
 * Receives Box SDK sign-in callbacks for one BoxActivity. A created or refreshed login stores its
 * access token through the activity. A created login also gives the session to the Box cloud held
 * in Clouds and finishes the activity with RESULT_OK.
 */
package com.selberen.bestcrypt.activity.cloud.box;

import android.app.Activity;

import com.box.androidsdk.content.auth.BoxAuthentication;
import com.box.androidsdk.content.models.BoxSession;
import com.selberen.bestcrypt.cloud.Clouds;

public class BoxAuthListener implements BoxAuthentication.AuthListener {

    private BoxActivity boxActivity;
    private BoxSession mSession;
    private BoxSession mOldSession;

    public BoxAuthListener(BoxActivity activity, BoxSession mSession, BoxSession mOldSession) {
        this.boxActivity = activity;
        this.mSession = mSession;
        this.mOldSession = mOldSession;
    }

    // Notifies when a user has been authenticated
    @Override
    public void onAuthCreated(BoxAuthentication.BoxAuthenticationInfo info) {
        // The token is saved before the session is handed over and the activity is finished. The
        // activity reference is then dropped, so the listener no longer holds the finished screen.
        String token = info.accessToken();
        boxActivity.storeAuth(token);

        Clouds.BOX.getBox().setService(mSession);
        boxActivity.setResult(Activity.RESULT_OK);
        boxActivity.finish();

        boxActivity = null;
    }

    // Notifies when an authenticated user fails (or cancels) account authorization
    @Override
    public void onAuthFailure(BoxAuthentication.BoxAuthenticationInfo info, Exception ex) {

        // Only a failure reported with both info and exception null is acted on, and only when an
        // earlier session was supplied. In that case the earlier session's auth info is used as if
        // it were newly created, and clearing mOldSession lets this fallback run just once. Other
        // failures leave the activity open.
        if (ex == null && info == null && mOldSession != null) {
            mSession = mOldSession;
            mOldSession = null;
            onAuthCreated(mSession.getAuthInfo());
        }
    }

    // Notifies when the current session is refreshed
    @Override
    public void onRefreshed(BoxAuthentication.BoxAuthenticationInfo info) {
        String token = info.accessToken();
        boxActivity.storeAuth(token);
    }

    // Notifies when the current session is logged out
    @Override
    public void onLoggedOut(BoxAuthentication.BoxAuthenticationInfo info, Exception ex) {
    }
}
