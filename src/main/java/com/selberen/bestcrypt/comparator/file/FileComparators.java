/*
 * Maps the numeric "sortby" setting and a direction flag to a comparator over IFile. Files and
 * directories get separate factories because directories are ordered only by name or by
 * last-modified date. Any other sort value for a directory, and any unknown value for a file,
 * falls back to the name comparator.
 */
package com.selberen.bestcrypt.comparator.file;

import com.selberen.bestcrypt.file.IFile;

import java.util.Comparator;

/**
 * Comparators for the "sortby" setting: 1 name, 2 size, 3 last modified, 4 extension. Directories
 * are listed before files by the loader and sorted by name, or by date when sorting by date.
 */
public final class FileComparators {
    private static final int SORT_BY_NAME = 1;
    private static final int SORT_BY_SIZE = 2;
    private static final int SORT_BY_LAST_MODIFIED = 3;
    private static final int SORT_BY_EXTENSION = 4;

    private FileComparators() {
    }

    public static Comparator<IFile> getForFile(int sortBy, boolean ascending) {
        switch (sortBy) {
            case SORT_BY_SIZE:
                return new FileSizeComparator(ascending);
            case SORT_BY_LAST_MODIFIED:
                return new FileLastModifiedComparator(ascending);
            case SORT_BY_EXTENSION:
                return new FileExtensionComparator(ascending);
            // Values outside 2 to 4 land here, so a setting of 0 or 7 still sorts files by name.
            default:
                return new FileNameComparator(ascending);
        }
    }

    public static Comparator<IFile> getForDirectory(int sortBy, boolean ascending) {
        // Size and extension settings are not used for directories; sortBy 2 or 4 gives name order
        // here.
        if (sortBy == SORT_BY_LAST_MODIFIED) {
            return new FileLastModifiedComparator(ascending);
        }
        return new FileNameComparator(ascending);
    }

    private static class FileNameComparator extends FileComparator {
        FileNameComparator(boolean ascending) {
            // The direction flag goes to the FileComparator base class, so comp itself only
            // compares in natural order.
            super(ascending);
        }

        @Override
        protected int comp(IFile f1, IFile f2) {
            // Case is ignored, so "apple" and "Banana" sort as a, b, not by their raw character
            // codes.
            return f1.getName().compareToIgnoreCase(f2.getName());
        }
    }
}
