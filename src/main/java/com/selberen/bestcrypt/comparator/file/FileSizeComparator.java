/*
 * Orders files by length, comparing long values with Long.compareTo, which returns zero for equal
 * lengths and cannot overflow.
 */
package com.selberen.bestcrypt.comparator.file;

import com.selberen.bestcrypt.file.IFile;

public class FileSizeComparator extends FileComparator {
    public FileSizeComparator(boolean ascending) {
        super(ascending);
    }

    @Override
    protected int comp(IFile f1, IFile f2) {
        return Long.valueOf(f1.length()).compareTo(f2.length());
    }
}
