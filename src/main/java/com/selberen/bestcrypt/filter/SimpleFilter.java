/*
 * Accepts a file name that contains the query anywhere, ignoring case. A null query rejects every
 * name.
 */
package com.selberen.bestcrypt.filter;

import com.selberen.bestcrypt.file.IFile;

public class SimpleFilter implements IFilenameFilter
{

    private String query;
    

    public SimpleFilter(String query)
    {
        super();
        this.query = query;
    }

    @Override
    public boolean accept(IFile dir, String filename)
    {
        // Both sides are lowercased, so "Report.TXT" with query "PORT" passes.
        return query != null && filename.toLowerCase().contains(query.toLowerCase());
    }

}
