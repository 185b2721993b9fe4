/*
 * A single operation run against a Dropbox client, which may throw DbxException.
 */
package com.selberen.bestcrypt.file.dropbox;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;

public interface DropboxCommand {
    void execute(DbxClientV2 dbxClient) throws DbxException;
}
