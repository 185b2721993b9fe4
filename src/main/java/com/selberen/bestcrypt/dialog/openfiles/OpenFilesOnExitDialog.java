/*
 * Yes starts the host's exit task and dismisses the dialog; the file array only shapes the
 * message.
 */
package com.selberen.bestcrypt.dialog.openfiles;

import android.view.View;

public class OpenFilesOnExitDialog extends OpenFilesDialog {

    @Override
    protected View.OnClickListener getForceCloseButtonClickListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                fma.startExitTask();

                dismiss();
            }
        };
    }
}
