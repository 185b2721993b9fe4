/*
 * Accepts a string only when the whole of it matches the stored regular expression. A null pattern
 * rejects every input.
 */
package com.selberen.bestcrypt.filter;

import java.util.regex.Pattern;

public class PatternFilter implements ISubstringFilter
{

    private Pattern pattern;

    public PatternFilter(Pattern pattern)
    {
        super();
        this.pattern = pattern;
    }

    @Override
    public boolean accept(String substring)
    {
        boolean result = false;
        
        if(pattern != null)
        {
            // matches() requires the entire string to match, so pattern "ab" rejects "xab", unlike
            // find().
            result = pattern.matcher(substring).matches();
        }
        
        return result;
    }
    
    

}
