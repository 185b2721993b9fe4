/*
 * A FilenameFilter that accepts storage files by extension unless their directory is one of the
 * excluded folders or lies inside one. accept checks the extension first and only then walks the
 * excluded set through isInside.
 */
package com.selberen.bestcrypt.filter;

import com.selberen.bestcrypt.crypt.Storages;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Set;

public class StorageFilterExcludingInternalMemoryPaths implements FilenameFilter
{

    private Set<File> excludedPaths;
    
    public StorageFilterExcludingInternalMemoryPaths(Set<File> excludedPaths)
    {
        super();
        this.excludedPaths = excludedPaths;
    }


    @Override
    public boolean accept(File dir, String filename)
    {
        // The && stops before the path scan when the extension check fails.
        return Storages.isStorageByExtension(filename) && !isInside(dir, excludedPaths);
    }
    
    private static boolean isInside(File targetFolder, Set<File> parentPaths)
    {
        boolean result = false;
        
        // An empty set never sets result, so nothing is excluded.
        for(File parent : parentPaths)
        {
            String parentPath = parent.getAbsolutePath();
            String targetPath = targetFolder.getAbsolutePath();
            // Paths are compared in absolute form. The exact folder counts, as does any folder
            // that Storages.isInsideOf places under it.
            if(targetPath.equals(parentPath) || Storages.isInsideOf(parentPath, targetPath))
            {
                result = true;
                break;
            }
        }
        
        return result;
    }

}
