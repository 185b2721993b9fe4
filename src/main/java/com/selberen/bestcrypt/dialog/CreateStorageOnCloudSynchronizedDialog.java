/*
 * Warns before a storage is created on a synchronized cloud. On Create, it turns off the Wi-Fi
 * sync restriction option and opens the storage creation dialog for the directory given in the
 * arguments. The host is captured in onAttach as an IdleActivity, but the Create handler casts it
 * to FileManagerActivity, so the dialog must be shown from that activity.
 */
package com.selberen.bestcrypt.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;

import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.activity.IdleActivity;
import com.selberen.bestcrypt.activity.filemanager.FileManagerActivity;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.fragment.OptionsFragment;

public class CreateStorageOnCloudSynchronizedDialog extends DarkTitleDialogFragment {

    /**
     * Host activity. It is null before onAttach, after onDetach, or when the host is not an
     * IdleActivity.
     */
    private IdleActivity act;
    private IFile        dir;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            act = (IdleActivity) context;
        } catch (final ClassCastException e) {
        }
    }

    /**
     * Deprecated in API level 23.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Below API 23 only this overload is called, so the cast is repeated here. On later levels
        // the Context overload has already set the field.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                act = (IdleActivity) activity;
            } catch (final ClassCastException e) {
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        act = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Directory that will hold the new storage, read from the fragment arguments.
        dir = getArguments().getParcelable("org.openintents.extra.DIR_PATH");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The builder takes the captured host rather than getActivity(), so onCreateDialog must
        // run after onAttach.
        return new AlertDialog.Builder(act)
                .setTitle(R.string.dialog_title_attention)
                .setMessage(R.string.dialog_message_sync_storage_on_cloud)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.btn_create, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The option is turned off before the creation dialog opens, so it is
                        // already off by the time the storage is made.
                        OptionsFragment.setSyncRestrictedByWiFi(act, false);
                        FileManagerActivity fma = (FileManagerActivity) act;
                        fma.showCreateStorageDialog(dir);
                    }
                })
                .create();
    }
}
