/*
 * A FilenameFilter that accepts any name Storages.isStorageByExtension recognizes, whatever the
 * directory.
 */
package com.selberen.bestcrypt.filter;

import com.selberen.bestcrypt.crypt.Storages;

import java.io.File;
import java.io.FilenameFilter;

public class StorageFilter implements FilenameFilter
{

    @Override
    public boolean accept(File dir, String filename)
    {
        return Storages.isStorageByExtension(filename);
    }

}
