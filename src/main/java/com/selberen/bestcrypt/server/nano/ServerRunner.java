package com.selberen.bestcrypt.server.nano;

import android.content.ContentResolver;

import com.selberen.bestcrypt.mimetype.MimeTypes;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServerRunner {
    private static final Logger LOG = Logger.getLogger(ServerRunner.class.getName());

    /**
     * Runs a server instance
     *  @param httpd  the HTTP server
     * @param contentResolver
     * @param mimeTypes
     */
    public static void executeInstance(NanoHTTPD httpd, ContentResolver contentResolver, MimeTypes mimeTypes) {
        try {
            httpd.start(contentResolver, mimeTypes);
        } catch (IOException ioe) {
            System.err.println("Couldn't start server:\n" + ioe);
            System.exit(-1);
        }

    }

    /**
     * Creates and runs a server instance
     *  @param serverClass The class of the server
     * @param contentResolver
     * @param mimeTypes
     */
    public static <T extends NanoHTTPD> void run(Class<T> serverClass, ContentResolver contentResolver, MimeTypes mimeTypes) {

        try {
            T server = serverClass.newInstance();
            executeInstance(server, contentResolver, mimeTypes);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Cound nor create server", e);
        }
    }
}
