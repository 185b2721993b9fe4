/*
 * Yes closes, forcibly, the storages on the share identified by the first file's URI, passing true
 * as the first argument, as the cloud variant does.
 */
package com.selberen.bestcrypt.dialog.openfiles;

import android.view.View;

public class OpenFilesOnShareDialog extends OpenFilesDialog {

    @Override
    protected View.OnClickListener getForceCloseButtonClickListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                fma.closeStoragesOnShareForcibly(true, storageFiles[0].getUri());

                dismiss();
            }
        };
    }
}
