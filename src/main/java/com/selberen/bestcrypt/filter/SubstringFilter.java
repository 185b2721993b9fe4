/*
 * Accepts a string when it contains any of the configured substrings, ignoring case, and stops at
 * the first hit.
 */
package com.selberen.bestcrypt.filter;

public class SubstringFilter implements ISubstringFilter
{
    private String[] substrings;

    public SubstringFilter(String[] substrings)
    {
        super();
        this.substrings = substrings;
    }

    @Override
    public boolean accept(String signature)
    {
        boolean result = false;
        
        // A null or empty substring array rejects every input.
        if(substrings != null && substrings.length > 0)
        {
            for(String substring : substrings)
            {
                // Lowercasing both sides makes "ABC-Sig" match the substring "sig".
                if(signature.toLowerCase().contains(substring.toLowerCase()))
                {
                    result = true;
                    break;
                }
            }
        }
        
        return result;
    }

}
