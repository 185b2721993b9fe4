/*
 * Performs a password change on a storage file off the main thread and reports the outcome as a
 * ChangePasswordMessage on OttoBus.
 */
package com.selberen.bestcrypt.dialog.single;

import android.content.Context;
import android.os.AsyncTask;

import com.selberen.bestcrypt.crypt.IStorage;
import com.selberen.bestcrypt.crypt.Storage;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.ottobus.OttoBus;
import com.selberen.bestcrypt.ottobus.message.ChangePasswordMessage;

public class ChangePasswordTask extends AsyncTask<Void, Void, Integer> {
    private String passwordOld;
    private String passwordNew;
    private IStorage storage;


    public ChangePasswordTask(IFile file, String passwordOld, String passwordNew, Context context) {
        this.passwordOld = passwordOld;
        this.passwordNew = passwordNew;
        // Existence is checked on the constructing thread; a missing file leaves storage null.
        if (file.exists()) storage = new Storage(file, context);
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        if (storage != null) {
            return storage.change(passwordOld, passwordNew);
        } else {
            // Returned when no storage was opened, so subscribers get -100 instead of a result
            // from change.
            return -100;
        }
    }


    @Override
    protected void onPostExecute(Integer result) {

        // onPostExecute runs on the main thread, so the bus message is posted from there.
        OttoBus.INSTANCE.post(new ChangePasswordMessage(result));
    }
}
