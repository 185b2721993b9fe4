/*
 * Contract for deciding whether a single string passes a filter.
 */
package com.selberen.bestcrypt.filter;

public interface ISubstringFilter
{
    public boolean accept(String substring);
}
