/*
 * Factory that returns a new DefaultTempFileManager on each create call.
 */
package com.selberen.bestcrypt.server.nano;

public class DefaultTempFileManagerFactory implements TempFileManagerFactory {
    @Override
    public TempFileManager create() {
        return new DefaultTempFileManager();
    }
}
