/*
 * Contract for handing a Runnable to some executor through exec.
 */
package com.selberen.bestcrypt.server.nano;

public interface AsyncRunner {
    void exec(final Runnable code);
}
