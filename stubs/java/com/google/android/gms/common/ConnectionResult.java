// Stand-in for ConnectionResult of Google Play services (GMS; not rebuilt): its status codes.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
