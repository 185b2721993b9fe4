/*
 * Contract for deciding whether a name within a directory passes a filter.
 */
package com.selberen.bestcrypt.filter;

import com.selberen.bestcrypt.file.IFile;

public interface IFilenameFilter
{
    public boolean accept(IFile dir, String filename);
}
