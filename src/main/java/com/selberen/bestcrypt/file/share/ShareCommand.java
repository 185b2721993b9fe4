/*
 * One operation to run against an open SMB connection.
 */
package com.selberen.bestcrypt.file.share;

import com.selberen.bestcrypt.file.share.wrapper.SmbConnection;

public interface ShareCommand {

	void execute(final SmbConnection connection) throws Exception;
}
