/*
 * Yes closes, forcibly, the storages on the cloud that owns the first file's URI; the other
 * entries in the array are not consulted.
 */
package com.selberen.bestcrypt.dialog.openfiles;

import android.view.View;

import com.selberen.bestcrypt.cloud.Clouds;

public class OpenFilesOnCloudDialog extends OpenFilesDialog {

    @Override
    protected View.OnClickListener getForceCloseButtonClickListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Clouds cloud = Clouds.getCloudByUri(storageFiles[0].getUri());

                fma.closeStoragesOnCloudForcibly(true, cloud);

                dismiss();
            }
        };
    }
}
