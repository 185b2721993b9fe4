/*
 * Offers two ways to deal with a storage mirror folder: move it to external storage, or restore
 * and synchronize it. The static show method packs the mirror and message into arguments and shows
 * the dialog only while the activity is still alive. onCreate reads them back. Move relocates the
 * mirror's metadata folder to the external storage root, drops its synchronization info on success
 * and reports the result in a toast. Restore hands the mirror to the host's
 * synchronizeStorageFiles.
 */
package com.selberen.bestcrypt.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.activity.filemanager.FileManagerActivity;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.local.JavaFile;
import com.selberen.bestcrypt.service.copy.CopyService;
import com.selberen.bestcrypt.util.FileUtils;

import java.io.File;
import java.util.Arrays;

/**
 * Dialog offering to move a storage mirror folder to external storage
 * or to restore and synchronize it.
 */
public class RestoreFolderDialog extends DarkTitleDialogFragment {
    private FileManagerActivity fma;
    private IFile storageMirror;
    private String message;

    /**
     * This is the entry point callers use, so the argument keys written here must match the ones
     * onCreate reads.
     */
    public static void show(Activity activity, IFile storageMirror, String message) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        // Is activity still in foreground then show the result.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            Bundle args = new Bundle();
            args.putString("com.selberen.bestcrypt.extra.DIALOG_MESSAGE", message);
            args.putParcelable("com.selberen.bestcrypt.extra.DIALOG_FILE", storageMirror);

            RestoreFolderDialog fragment = new RestoreFolderDialog();
            fragment.setArguments(args);
            // The class name serves as the fragment tag for the fragment manager.
            fragment.show(fragmentManager, RestoreFolderDialog.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        storageMirror = getArguments().getParcelable("com.selberen.bestcrypt.extra.DIALOG_FILE");
        message = getArguments().getString("com.selberen.bestcrypt.extra.DIALOG_MESSAGE");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_title_attention)
                .setMessage(message)
                .setNegativeButton(R.string.btn_move, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The cast requires the mirror to be a JavaFile; its metadata File is the
                        // folder that is moved.
                        File source = ((JavaFile) storageMirror).getMetaData();
                        // The target keeps the mirror's name directly under external storage; for
                        // example, a mirror named Docs moves to the external root followed by
                        // /Docs.
                        File target = new File(Environment.getExternalStorageDirectory(), storageMirror.getName());

                        // Synchronization info is removed only after a successful move, so a
                        // failed move leaves the mirror's sync state as it was.
                        boolean success = FileUtils.move(source, target);
                        if (success) {
                            // The moved folder is no longer a mirror, so drop its synchronization info
                            CopyService.removeSynchronizationInfo(storageMirror);
                        }

                        int messageId = success ? R.string.move_success : R.string.move_failure;
                        // The host activity is used as the toast context, so the handler depends
                        // on fma being attached when the button is pressed.
                        Toast.makeText(fma, messageId, Toast.LENGTH_LONG).show();
                    }
                })
                .setPositiveButton(R.string.btn_restore_and_sync, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Arrays.asList wraps the single mirror in a fixed-size one-element list,
                        // which is the form synchronizeStorageFiles takes.
                        fma.synchronizeStorageFiles(Arrays.asList(storageMirror), true);
                    }
                })
                .setIcon(R.drawable.ic_action_warning)
                .create();

        return alertDialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            fma = (FileManagerActivity) context;
        } catch (ClassCastException e) {
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Before API 23 only this overload runs, so the host cast is repeated here.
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
        // Clearing fma releases the activity once the fragment is detached.
        fma = null;
    }
}
