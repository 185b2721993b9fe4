/*
 * A FilenameFilter that accepts a name purely on Storages.isStorageByExtension, with no directory
 * check.
 */
package com.selberen.bestcrypt.filter;

import com.selberen.bestcrypt.crypt.Storages;

import java.io.File;
import java.io.FilenameFilter;

public class StorageFilterNaked implements FilenameFilter
{

    @Override
    public boolean accept(File dir, String fileName)
    {
        return Storages.isStorageByExtension(fileName);
    }

}
