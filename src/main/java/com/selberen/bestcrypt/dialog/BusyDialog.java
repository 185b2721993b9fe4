/*
 * Base for dialogs that tell the user a storage is busy and let them synchronize or skip.
 * Subclasses supply the text through getMessage and build their dialog from getAlertDialogBuilder.
 * That builder needs the attached FileManagerActivity, plus the storage file and status that
 * onCreate reads from the arguments. Both buttons resume a paused sync in CopyService.
 */
package com.selberen.bestcrypt.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.activity.filemanager.FileManagerActivity;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.service.copy.CopyService;
import com.selberen.bestcrypt.storagetask.StorageStatus;

public abstract class BusyDialog extends DarkTitleDialogFragment {

    protected IFile storageFile;
    protected StorageStatus status;
    protected FileManagerActivity act;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The field stays null when the host is not a FileManagerActivity.
            act = (FileManagerActivity) context;
        } catch (ClassCastException e) {}
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Before API 23 only this overload is called, so the field is set here for those versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                this.act = (FileManagerActivity) activity;
            } catch (ClassCastException e) {}
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.act = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        storageFile = (IFile) getArguments().getParcelable("org.openintents.extra.DIALOG_FILE");
        status = (StorageStatus) getArguments().getParcelable("com.selberen.bestcrypt.extra.STORAGE_STATUS");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Back and outside taps cannot dismiss it, so the user has to pick a button.
        setCancelable(false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    protected AlertDialog.Builder getAlertDialogBuilder() {
        return new AlertDialog.Builder(act)
                .setTitle(R.string.dialog_title_busy_storage)
                .setMessage(getMessage())
                .setNeutralButton(R.string.btn_skip, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Skip flags the sync as skipped and then lifts the pause, while
                        // Synchronize only lifts the pause.
                        CopyService.setSyncSkipped(true);
                        CopyService.setSyncPaused(false);
                    }
                })
                .setPositiveButton(R.string.btn_synchronize, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CopyService.setSyncPaused(false);
                    }
                });
    }

    /**
     * Called while the dialog is built, after onCreate has read storageFile and status, so
     * implementations can use both.
     */
    protected abstract String getMessage();
}
