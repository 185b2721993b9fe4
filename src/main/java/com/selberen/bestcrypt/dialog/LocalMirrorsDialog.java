/*
 * Shows a confirmation dialog whose title, message and target cloud arrive as fragment arguments,
 * and routes the user's answer to the hosting FileManagerActivity. OK asks the host to show the
 * local mirrors for that cloud, and Cancel sends it back to the orphaned view. The arguments are
 * read in onCreate, written out in onSaveInstanceState and read again in onActivityCreated after
 * recreation. The host reference is set in onAttach and cleared in onDetach, and both button
 * handlers use it only at click time.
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
import com.selberen.bestcrypt.activity.filemanager.FileManagerActivity;
import com.selberen.bestcrypt.cloud.Clouds;
import com.selberen.bestcrypt.util.Utils;

/**
 * Dialog to show the local mirrors.
 */
public class LocalMirrorsDialog extends DarkTitleDialogFragment {
    private String message;
    private String title;
    private FileManagerActivity fma;
    private Clouds cloud;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        message = getArguments().getString("org.openintents.extra.DIALOG_EXPLANATION");
        title = getArguments().getString("org.openintents.extra.DIALOG_TITLE");
        // The cloud travels as an index into Clouds.values(), so reordering the enum constants
        // would make a saved or passed ordinal resolve to a different cloud.
        cloud = Clouds.values()[getArguments().getInt("com.selberen.bestcrypt.extra.CLOUD_ORDINAL")];
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the host is not a FileManagerActivity, the cast failure is swallowed and fma keeps
        // its previous value, which is null on first attach.
        try {
            fma = (FileManagerActivity) context;
        } catch (ClassCastException e) {
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Before API 23 the framework calls only this overload, so the cast is repeated here; from
        // API 23 onward onAttach(Context) has already set fma.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                fma = (FileManagerActivity) activity;
            } catch (ClassCastException e) {
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps the fragment from holding a detached activity between
        // attachments.
        fma = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            message = savedInstanceState.getString("org.openintents.extra.DIALOG_EXPLANATION");
            title = savedInstanceState.getString("org.openintents.extra.DIALOG_TITLE");
            // The cloud is taken from the arguments rather than the saved bundle; arguments
            // survive recreation, so both hold the same ordinal.
            cloud = Clouds.values()[getArguments().getInt("com.selberen.bestcrypt.extra.CLOUD_ORDINAL")];
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("org.openintents.extra.DIALOG_EXPLANATION", message);
        outState.putString("org.openintents.extra.DIALOG_TITLE", title);
        outState.putInt("com.selberen.bestcrypt.extra.CLOUD_ORDINAL", cloud.ordinal());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // fma is read when the button is pressed, so it refers to whichever host
                        // is attached at that moment.
                        fma.showLocalMirrors(cloud);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        fma.backToOrphaned();
                    }
                })
                .setIcon(Utils.getStorageIcon(getActivity()))
                .create();

        return alertDialog;
    }
}
