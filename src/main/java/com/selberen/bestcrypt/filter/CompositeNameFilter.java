/*
 * Accepts a file name only when it equals one of the names in the set. The directory argument is
 * ignored.
 */
package com.selberen.bestcrypt.filter;

import com.selberen.bestcrypt.file.IFile;

import java.util.Set;

public class CompositeNameFilter implements IFilenameFilter
{

    private Set<String> querySet;

    public CompositeNameFilter(Set<String> querySet)
    {
        super();
        this.querySet = querySet;
    }

    @Override
    public boolean accept(IFile dir, String filename)
    {
        boolean result = false;
        
        // A null or empty set leaves result false, so no name passes.
        if(querySet != null && querySet.size() > 0)
        {
            for(String query : querySet)
            {
                // equals is case-sensitive, so "Data" does not match a stored "data".
                if(filename.equals(query))
                {
                    result = true;
                    break;
                }
            }
        }
        
        return result;
    }

}
