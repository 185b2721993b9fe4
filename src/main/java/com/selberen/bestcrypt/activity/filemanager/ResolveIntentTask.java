/*
 * Runs the activity's intent resolution off the UI thread and, if asked, posts the resulting
 * message on the bus. The activity is held weakly, so a destroyed activity yields null and nothing
 * is posted.
 */
package com.selberen.bestcrypt.activity.filemanager;

import android.content.Intent;
import android.os.AsyncTask;

import com.selberen.bestcrypt.ottobus.OttoBus;
import com.selberen.bestcrypt.ottobus.message.ResolveIntentMessage;

import java.lang.ref.WeakReference;

public class ResolveIntentTask extends AsyncTask<Void, Void, ResolveIntentMessage> {
    private WeakReference<FileManagerActivity> fmaWeak;
    private Intent intent;
    /**
     * When false, resolveIntentData still runs but its result is dropped, since onPostExecute is
     * its only consumer.
     */
    private boolean sendMessageToBusSubscriber;

    public ResolveIntentTask(FileManagerActivity fma, Intent intent, boolean sendMessageToBusSubscriber) {
        fmaWeak = new WeakReference<>(fma);
        this.intent = intent;
        this.sendMessageToBusSubscriber = sendMessageToBusSubscriber;
    }

    @Override
    protected ResolveIntentMessage doInBackground(Void... voids) {
        FileManagerActivity fma = fmaWeak.get();
        if(fma == null)
            return null;
        // resolveIntentData runs on the worker thread here, so it must not touch views.
        return fma.resolveIntentData(intent);
    }

    @Override
    protected void onPostExecute(ResolveIntentMessage message) {
        if(sendMessageToBusSubscriber && message != null) {
            OttoBus.INSTANCE.post(message);
        }
    }
}
