/*
 * Counts files and folders by read-only state. Each check is true only when every counted file
 * shares that state.
 */
package com.selberen.bestcrypt.misc;

public class ReadOnly {

    public int filesNotReadOnly;
    public int filesReadOnly;
    public int folders;

    /**
     * When no files were counted, this check and isAllFilesNotReadOnly both return false.
     */
    public boolean isAllFilesReadOnly() {
        return (filesReadOnly != 0 && filesNotReadOnly == 0);
    }

    public boolean isAllFilesNotReadOnly() {
        return (filesReadOnly == 0 && filesNotReadOnly != 0);
    }

}
