// Stand-in for Scope of Google Play services (GMS; not rebuilt): an OAuth scope.
package com.google.android.gms.common.api;

public class Scope {
    private final String uri;

    public Scope(String uri) {
        this.uri = uri;
    }
}
