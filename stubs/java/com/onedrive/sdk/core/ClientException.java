// Stand-in for ClientException of the OneDrive SDK for Android (not served by any registry): the
// unchecked error of every request.
package com.onedrive.sdk.core;

public class ClientException extends RuntimeException {
    public ClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
