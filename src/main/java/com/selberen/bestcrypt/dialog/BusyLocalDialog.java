/*
 * Busy-storage dialog for local storages. It adds an Open button that has the activity open the
 * storage after a sync check, then marks the sync as skipped and resumes it.
 */
package com.selberen.bestcrypt.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.service.copy.CopyService;

public class BusyLocalDialog extends BusyDialog {

    @Override
    protected String getMessage() {
        return status.getDialogMessage(act, storageFile, getString(R.string.message_busy_storage_local_begin));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = getAlertDialogBuilder()
                .setNegativeButton(R.string.btn_open, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The activity is asked first, and only after that is the sync flagged as
                        // skipped and unpaused.
                        act.checkSyncBeforeOpenStorage(storageFile);
                        CopyService.setSyncSkipped(true);
                        CopyService.setSyncPaused(false);
                    }
                }).create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

}
