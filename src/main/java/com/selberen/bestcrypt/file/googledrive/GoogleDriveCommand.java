/*
 * A single operation run against a Google Drive service, which may throw IOException.
 */
package com.selberen.bestcrypt.file.googledrive;

import com.google.api.services.drive.Drive;

import java.io.IOException;

public interface GoogleDriveCommand {
    void execute(Drive mDriveService) throws IOException;
}
