package com.selberen.bestcrypt.file.onedrive;

import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.extensions.IOneDriveClient;

/** Command executed against a OneDrive client.
 */
public interface OneDriveCommand {
    /**
     * May throw ClientException raised by the OneDrive client during execution.
     */
    void execute(IOneDriveClient client) throws ClientException;
}
