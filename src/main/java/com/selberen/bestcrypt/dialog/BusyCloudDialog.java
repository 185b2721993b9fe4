/*
 * Busy-storage dialog for cloud storages: its message starts with the cloud wording, it has only
 * the base Skip and Synchronize buttons, and tapping outside does not close it.
 */
package com.selberen.bestcrypt.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.selberen.bestcrypt.R;

public class BusyCloudDialog extends BusyDialog {

    @Override
    protected String getMessage() {
        return status.getDialogMessage(act, storageFile, getString(R.string.message_busy_storage_cloud_begin));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = getAlertDialogBuilder().create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

}
