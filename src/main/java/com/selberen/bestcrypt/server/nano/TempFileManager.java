/*
 * Contract that creates TempFile instances and exposes a clear operation.
 */
package com.selberen.bestcrypt.server.nano;

public interface TempFileManager {
    public TempFile createTempFile() throws Exception;

    public void clear();
}
