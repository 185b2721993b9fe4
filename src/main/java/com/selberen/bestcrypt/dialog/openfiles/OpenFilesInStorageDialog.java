/*
 * When Yes is pressed, looks up each listed storage by URI and closes them all forcibly.
 */
package com.selberen.bestcrypt.dialog.openfiles;

import android.view.View;

import com.selberen.bestcrypt.crypt.IStorage;
import com.selberen.bestcrypt.crypt.Storages;
import com.selberen.bestcrypt.file.IFile;

public class OpenFilesInStorageDialog extends OpenFilesDialog {

    @Override
    protected View.OnClickListener getForceCloseButtonClickListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Has the same length as storageFiles; a file with no registered storage leaves a
                // null slot, which is passed on as it is.
                IStorage[] storages = new IStorage[storageFiles.length];
                int i = 0;

                for (IFile file : storageFiles) {
                    storages[i++] = Storages.getStorage(file.getUri());
                }

                fma.closeStoragesForcibly(false, storages);

                dismiss();
            }
        };
    }
}
