// Stand-in for ApiException of Google Play services (GMS; not rebuilt): a failed call.
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    public ApiException(String message) {
        super(message);
    }
}
