/*
 * Shared loopback address, port and base URL for the local web server.
 */
package com.selberen.bestcrypt.server;

public interface ISimpleWebServer {

    String SERVER_ADDRESS = "127.0.0.1";

    int SERVER_PORT = 55555;

    String LOCAL_HOST = "http://" + SERVER_ADDRESS + ":" + SERVER_PORT;
}
