/*
 * Logs out of a share by title in the background, then posts a LogoutFromShareMessage on OttoBus.
 */
package com.selberen.bestcrypt.share;

import android.os.AsyncTask;

import com.selberen.bestcrypt.ottobus.OttoBus;

import java.io.IOException;

public class LogoutFromShareTask extends AsyncTask<Void, Void, Void> {

    private final String shareTitle;

    public LogoutFromShareTask(String shareTitle){
        this.shareTitle = shareTitle;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            Shares.getInstance().logout(shareTitle);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
    @Override
    protected void onPostExecute(Void aVoid) {
        OttoBus.INSTANCE.post(new LogoutFromShareMessage(shareTitle));
    }
}
