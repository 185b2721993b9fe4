/*
 * Contract for a temporary file that can be opened for writing, deleted, and named.
 */
package com.selberen.bestcrypt.server.nano;

import java.io.OutputStream;

public interface TempFile {
    public OutputStream open() throws Exception;

    public void delete() throws Exception;

    public String getName();
}
