/*
 * Orders files by their lastModified value; Long.compareTo gives the sign directly, avoiding the
 * overflow that subtracting two longs could cause.
 */
package com.selberen.bestcrypt.comparator.file;

import com.selberen.bestcrypt.file.IFile;

public class FileLastModifiedComparator extends FileComparator {
    public FileLastModifiedComparator(boolean ascending) {
        super(ascending);
    }

    @Override
    protected int comp(IFile f1, IFile f2) {
        return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
    }
}
