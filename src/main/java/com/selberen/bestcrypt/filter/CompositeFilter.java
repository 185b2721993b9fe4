/*
 * Accepts a file name when it ends with a dot followed by any of the given extensions, ignoring
 * letter case. The directory argument is not consulted.
 */
package com.selberen.bestcrypt.filter;

import com.selberen.bestcrypt.file.IFile;

public class CompositeFilter implements IFilenameFilter
{

    private String[] queryArray;

    public CompositeFilter(String[] queryArray)
    {
        super();
        this.queryArray = queryArray;
    }

    @Override
    public boolean accept(IFile dir, String filename)
    {
        boolean result = false;
        
        // A null or empty extension array leaves result false, so every name is rejected.
        if(queryArray != null && queryArray.length > 0)
        {
            for(String query : queryArray)
            {
                // Both sides are lowercased and a dot is prepended. So "Photo.JPG" with query
                // "jpg" matches ".jpg", but "notjpg" does not.
                if(filename.toLowerCase().endsWith("." + query.toLowerCase()))
                {
                    result = true;
                    break;
                }
            }
        }
        
        return result;
    }

}
