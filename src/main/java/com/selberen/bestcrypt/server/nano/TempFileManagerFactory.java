/*
 * Contract for producing a TempFileManager; DefaultTempFileManagerFactory is one implementation.
 */
package com.selberen.bestcrypt.server.nano;

public interface TempFileManagerFactory {
    public TempFileManager create();
}
