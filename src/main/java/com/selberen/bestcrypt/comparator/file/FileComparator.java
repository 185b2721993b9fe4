/*
 * Base for IFile orderings: subclasses give ascending order in comp, and compare swaps its
 * arguments to reverse that order when ascending is false; the no-argument constructor picks
 * ascending.
 */
package com.selberen.bestcrypt.comparator.file;

import com.selberen.bestcrypt.file.IFile;

import java.util.Comparator;

abstract class FileComparator implements Comparator<IFile> {
    private boolean ascending;

    FileComparator(boolean ascending) {
        this.ascending = ascending;
    }

    FileComparator() {
        this(true);
    }

    public int compare(IFile f1, IFile f2) {
        return ascending ? comp(f1, f2) : comp(f2, f1);
    }

    abstract protected int comp(IFile f1, IFile f2);
}
