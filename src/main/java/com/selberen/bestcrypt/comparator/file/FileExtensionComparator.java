/*
 * Orders files by the string FileUtils.parseExtension returns, using String.compareTo, which
 * compares UTF-16 code units, so uppercase letters sort before lowercase ones.
 */
package com.selberen.bestcrypt.comparator.file;

import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.util.FileUtils;

public class FileExtensionComparator extends FileComparator {
    public FileExtensionComparator(boolean ascending) {
        super(ascending);
    }

    @Override
    protected int comp(IFile f1, IFile f2) {
        return FileUtils.parseExtension(f1).compareTo(FileUtils.parseExtension(f2));
    }
}
