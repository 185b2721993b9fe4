/*
 * Local HTTP server created with the fixed loopback address and port, and kept as one lazily
 * created static instance. serve logs each request and builds a file location from the path and
 * the nature_parameter value. If that file exists, serve returns its contents or a directory
 * response. Everything else, including every HEAD request, goes to the base NanoHTTPD handling.
 * getIPAddress separately reports the first device address that is neither loopback nor
 * link-local.
 */
package com.selberen.bestcrypt.server.nano;

import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;

import com.selberen.bestcrypt.file.FileFactory;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.mimetype.MimeTypes;
import com.selberen.bestcrypt.server.ISimpleWebServer;
import com.selberen.bestcrypt.util.Utils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Map;

/**
 * Simple Web Server
 * <p>A simple web-server based on NanoHTTPD.
 * <p>Serves files and directories requested by path; HEAD requests
 * are passed on to the base server.
 *
 */

public class SimpleWebServer extends NanoHTTPD implements ISimpleWebServer {

    /**
     * Shared instance: getInstance creates it, setServer can replace it, and stopIfAlive acts on
     * it only when it is set.
     */
    private static SimpleWebServer server;

    /**
     * Synchronized so that concurrent first calls create only one instance; later calls ignore the
     * context they pass.
     */
    public static synchronized NanoHTTPD getInstance(Context context){
        if(server == null){
            server = new SimpleWebServer(context);
        }
        return server;
    }

    /**
     * Closes connections only when an instance exists and isAlive reports true; the static
     * reference is kept afterwards.
     */
    public static synchronized void stopIfAlive() {
        if (server != null && server.isAlive()) {
            server.closeAllConnections();
        }
    }

    /**
     * Constructor
     *
     * @param context
     */
    public SimpleWebServer(Context context) {
        super(SERVER_ADDRESS, SERVER_PORT);
    }

    @Override
    public Response serve(String path, Method method, Map<String, String> header,
                          Map<String, String> parameters, Map<String, String> files,
                          ContentResolver contentResolver, MimeTypes mimeTypes) {
        System.out.println(method + " '" + path + "' ");

        for (String key : header.keySet()) {
            System.out.println("  Headers: '" + key + "' = '"
                    + header.get(key) + "'");
        }

        for (String key : parameters.keySet()) {
            System.out.println("  Parameters: '" + key + "' = '"
                    + parameters.get(key) + "'");
        }


        // A null path or a HEAD request skips the file lookup and goes straight to the base
        // implementation.
        if(path != null && !Method.HEAD.equals(method)) {
            System.out.println("Requested path: " + path);
            // The location comes from the path plus the nature_parameter query value, which is
            // null when the request does not carry it.
            IFile file = FileFactory.instance(Utils.buildFromPath(path, parameters.get("nature_parameter")), null);
            // A missing or nonexistent file also falls through to super.serve instead of producing
            // a response here.
            if(file != null &&  file.exists()) {
                if(file.isFile()) {
                    // The MIME type is derived from the file name, so the extension decides the
                    // type handed to serveFile.
                    return serveFile(header, file, mimeTypes.getMimeType(file.getName()), contentResolver);
                } else {
                    // Anything that exists but is not a regular file is served as a directory,
                    // using the original request path.
                    return serveDirectory(path, contentResolver);
                }
            }
        }
        return super.serve(path, method, header, parameters, files, contentResolver, mimeTypes);
    }

    public static SimpleWebServer getServer() {
        return server;
    }

    public static void setServer(SimpleWebServer server) {
        SimpleWebServer.server = server;
    }

    public static String getIPAddress() {
        try {
            //Loop through all the network interfaces
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                //Loop through all the ip address which are assigned to this network interface
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    //filter out loopback and link-local addresses
                    if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e("", ex.toString());
        }
        return "";
    }
}
