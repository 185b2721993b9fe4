/*
 * Asks the user what to do when a file being copied already exists at the destination, and reports
 * the answer only through static flags on CopyService. Every path (Create copy, Skip, Overwrite or
 * cancelling) clears the paused flag last, after setting the skip or overwrite flag it needs. The
 * file and a flag saying whether source and target are the same come from the fragment arguments.
 * They are saved and restored when the fragment is recreated.
 */
package com.selberen.bestcrypt.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.activity.IdleActivity;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.service.copy.CopyService;

public class FileExistsDialog extends DarkTitleDialogFragment {

    /**
     * Host activity, set on attach and nulled on detach; if the host is not an IdleActivity the
     * cast failure is swallowed and this stays null, while onCreateDialog and the Overwrite toast
     * both use it.
     */
    private IdleActivity act;

    private IFile file;
    /**
     * True when the existing file is the very one being copied, which turns Overwrite into a Skip.
     */
    private boolean isTheSame;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            act = (IdleActivity) context;
        } catch (ClassCastException cce) {
            return;
        }
    }
    /**
     * Before M the platform calls only this overload, so the version check keeps it from repeating
     * the assignment already done by onAttach(Context) on newer systems.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                act = (IdleActivity) activity;
            } catch (ClassCastException cce) {
                return;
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
        // The argument keys must match the ones the caller put in; the file must be non-null
        // because onCreateDialog reads its name.
        file = getArguments().getParcelable("org.openintents.extra.DIALOG_FILE");
        isTheSame = getArguments().getBoolean("com.selberen.bestcrypt.extra.IS_THE_SAME");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only on recreation do the saved values replace those just read from the arguments; they
        // are the same keys written in onSaveInstanceState.
        if(savedInstanceState != null){
            // Restore last state
            file = savedInstanceState.getParcelable("org.openintents.extra.DIALOG_FILE");
            isTheSame = savedInstanceState.getBoolean("com.selberen.bestcrypt.extra.IS_THE_SAME");
        }
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("org.openintents.extra.DIALOG_FILE", file);
        outState.putBoolean("com.selberen.bestcrypt.extra.IS_THE_SAME", isTheSame);

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Dismissing the dialog without a button counts as Skip, so the copy resumes.
        CopyService.setCopySkipped(true);
        CopyService.setCopyPaused(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        return new AlertDialog.Builder(act)
                .setTitle(R.string.dialog_title_busy_storage)
                .setMessage(getString(R.string.dialog_message_file_exists, file.getName()))
                .setNegativeButton(R.string.btn_create_copy, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Create copy sets neither skip nor overwrite, only resumes, so
                        // CopyService proceeds with both flags in whatever state they already
                        // hold.
                        CopyService.setCopyPaused(false);
                    }
                })
                .setNeutralButton(R.string.btn_skip, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CopyService.setCopySkipped(true);
                        CopyService.setCopyPaused(false);
                    }
                })
                .setPositiveButton(R.string.btn_overwrite, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Overwriting a file with itself is refused: a toast explains, and the
                        // choice is handled exactly like Skip.
                        if(isTheSame){
                            Toast.makeText(act, R.string.paste_the_same, Toast.LENGTH_LONG).show();
                            CopyService.setCopySkipped(true);
                            CopyService.setCopyPaused(false);
                            return;
                        }
                        // The overwrite flag is set before the pause is cleared, so it is already
                        // in place when the copy resumes.
                        CopyService.setCopyOverwrite(true);
                        CopyService.setCopyPaused(false);

                    }
                }).create();
    }
}
