package com.selberen.bestcrypt.file.share.wrapper;

import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;

import java.io.IOException;

/**
 * One authenticated smbj session on one shared folder of a server. The disk share is reopened
 * when the server dropped it, as long as the connection itself is still up.
 */
public class SmbConnection {

    private final String shareName;
    private final SMBClient client;
    private final Connection connection;
    private final Session session;
    private DiskShare diskShare;

    public SmbConnection(String hostname, String shareName, AuthenticationContext authenticationContext, SmbConfig config) throws IOException {
        this.shareName = shareName;
        // smbj bug #872/#792: an anonymous session has no session key (NPE in deriveKey), so log in as a guest, who can't sign.
        boolean guest = authenticationContext.isAnonymous();
        client = new SMBClient(guest ? SmbConfig.builder(config).withSigningRequired(false).build() : config);
        try {
            connection = client.connect(hostname);
            session = connection.authenticate(guest ? AuthenticationContext.guest() : authenticationContext);
            diskShare = (DiskShare) session.connectShare(shareName);
        } catch (IOException | RuntimeException e) {
            client.close();
            throw e;
        }
    }

    public synchronized DiskShare getDiskShare() {
        if (!diskShare.isConnected() && connection.isConnected()) {
            diskShare = (DiskShare) session.connectShare(shareName);
        }
        return diskShare;
    }

    public boolean isConnectionAlive() {
        return connection.isConnected();
    }

    /**
     * Closes the share, the session and the connection; a share that the server has already
     * taken away is let go without an error.
     */
    public void close() throws IOException {
        try {
            try {
                diskShare.close();
            } catch (SMBApiException e) {
                // the tree is gone on the server
            }
        } finally {
            try {
                session.close();
            } finally {
                connection.close();
                client.close();
            }
        }
    }
}
