/*
 * Presents a horizontal progress dialog for CopyService operations and lets the host update it
 * while the operation runs. Initial title, message and progress come from the arguments in
 * onCreate, and onCreateDialog builds the ProgressDialog from those fields. After that the host
 * calls setTitle, setMessage and setProgress, which change both the fields and the visible dialog.
 * Cancel marks the operation cancelled, and Background moves it to the background once
 * notifications are allowed. Title, message and progress are saved across recreation and pushed
 * back into the dialog in onActivityCreated.
 */
package com.selberen.bestcrypt.dialog;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.activity.IdleActivity;
import com.selberen.bestcrypt.service.copy.CopyService;

/**
 * Dialog to show the progress of CopyService operations.
 */
public class OperationProgressDialog extends DarkTitleDialogFragment {
    /** Store id used instead of hardcoded string */
    private final static String EXTRA_TITLE = "EXTRA_TITLE";
    /** Store value used instead of hardcoded string */
    private final static String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    /** Store value used instead of hardcoded string */
    private final static String EXTRA_PROGRESS = "EXTRA_PROGRESS";

    private IdleActivity idleActivity;
    /**
     * Two line breaks are the default message, the same default onCreate uses when the arguments
     * carry no message.
     */
    private String message = "\n\n";
    private String title;
    private int progress;
    private ProgressDialog progressDialog;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            idleActivity = (IdleActivity) context;
        } catch (ClassCastException e) {
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                idleActivity = (IdleActivity) activity;
            } catch (ClassCastException e) {
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onActivityCreated runs after onCreateDialog, so progressDialog normally exists here and
        // receives the restored values.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString(EXTRA_TITLE);
            message = savedInstanceState.getString(EXTRA_MESSAGE);
            progress = savedInstanceState.getInt(EXTRA_PROGRESS);
            if (progressDialog != null) {
                // A null or empty title is shown as a single space, the same rule onCreateDialog
                // applies.
                progressDialog.setTitle((title != null && !title.isEmpty()) ? title : " ");
                progressDialog.setMessage(message);
                progressDialog.setProgress(progress);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_TITLE, title);
        outState.putString(EXTRA_MESSAGE, message);
        // Progress is taken from the dialog widget rather than the field, which relies on
        // onCreateDialog having already run.
        outState.putInt(EXTRA_PROGRESS, progressDialog.getProgress());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // A missing title falls back to the file transfer title from resources, and a missing
            // progress value reads as 0.
            title = args.getString("org.openintents.extra.TITLE", getString(R.string.file_transfer_title));
            message = args.getString("org.openintents.extra.MESSAGE", "\n\n");
            progress = args.getInt("org.openintents.extra.VALUE");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle((title != null && !title.isEmpty()) ? title : " ");
        progressDialog.setIcon(R.drawable.ic_action_stub);
        progressDialog.setMessage(message);
        progressDialog.setProgress(progress);
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Touching outside the dialog does not close it, so only the two buttons end the
        // interaction.
        progressDialog.setCanceledOnTouchOutside(false);
        // The cancel handler only sets a flag in CopyService through the host context; whether and
        // how the copy stops is up to the service.
        progressDialog.setButton(Dialog.BUTTON_NEGATIVE, getActivity().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                CopyService.setOperationCancelled(idleActivity);
            }
        });
        progressDialog.setButton(Dialog.BUTTON_NEUTRAL, idleActivity.getString(R.string.background), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Below API 33, posting notifications needs no runtime permission, so the
                // operation goes to the background at once. From API 33 it needs
                // POST_NOTIFICATIONS granted; otherwise the host is asked to check the permission,
                // and the operation stays in the foreground.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    CopyService.setOperationInBackground(idleActivity);
                } else if (ContextCompat.checkSelfPermission(idleActivity, Manifest.permission.POST_NOTIFICATIONS) ==
                        PackageManager.PERMISSION_GRANTED) {
                    CopyService.setOperationInBackground(idleActivity);
                } else {
                    // We dont have permission
                    idleActivity.checkNotificationPermission();
                }
            }
        });
        return progressDialog;
    }

    /**
     * Calls made before onCreateDialog are ignored entirely and do not even update the field, so a
     * title set that early is lost; setMessage and setProgress follow the same rule.
     */
    public void setTitle(String title) {
        if (progressDialog != null) {
            this.title = title;
            progressDialog.setTitle(title);
        }
    }

    public void setMessage(String message) {
        if (progressDialog != null) {
            this.message = message;
            progressDialog.setMessage(message);
        }
    }

    public void setProgress(int progress) {
        if (progressDialog != null) {
            this.progress = progress;
            progressDialog.setProgress(progress);
        }
    }

    /**
     * Returns the last progress stored in the field, which is the argument value until setProgress
     * runs with a live dialog.
     */
    public int getProgress() {
        return progress;
    }
}
