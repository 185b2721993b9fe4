package com.selberen.bestcrypt.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * 
 * Implementation of the Knuth-Morris-Pratt string searching algorithm (KMP).
 * Similar to String.indexOf but for streams
 *
 */
public class StreamSearcher {
	public static final int	MAX_PATTERN_LENGTH = 1024;

	protected byte[] pattern_;
	protected int[] borders_;
	
	/**
	 * The maximum pattern length is 1024 bytes    
	 */
	public StreamSearcher(byte[] pattern) {
		setPattern(pattern);
	}

	public void setPattern(byte[] pattern) {
		if(pattern.length> MAX_PATTERN_LENGTH)
			throw new IllegalArgumentException("The maximum pattern length is " + MAX_PATTERN_LENGTH);

		/* allocate space for the pattern, and table of kmp-standard-overlaps
		 * one extra table element to know where the index of the kmp mismatch 
		 * went negative
		 */
		pattern_ = Arrays.copyOf(pattern, pattern.length);
		// borders_[0] is -1, so a mismatch on the first pattern byte ends the inner loop and the
		// following i++ restarts matching at 0.
		borders_ = new int[pattern_.length+1];
		
		preProcess();
	}
	
	public long search(InputStream stream) throws IOException {
		// KMP emulation
		long totalRead = 0;
		int b;
		int i=0;
		
		while((b = stream.read()) != -1){
			totalRead++;

			// the KMP loop 
			while (i >= 0 && (byte)b != pattern_[i])
				i = borders_[i];
			i++;
			
			// complete match found...no need to check for further characters
			if (i == pattern_.length){
				// The result counts bytes consumed through the last byte of the match, so the
				// match starts at totalRead minus the pattern length; pattern "ab" in "xab"
				// returns 3.
				return totalRead;
			}
		}

		// no match found
		return -1;
	}
	
	public long search(InputStream stream, int maxLength) throws IOException {
		// KMP emulation
		long totalRead = 0;
		int b;
		int i=0;
		
		while((b = stream.read()) != -1){
			// Only the first maxLength bytes can take part in a match, but reaching this check has
			// already read one more byte from the stream.
			if(totalRead>=maxLength)
				return -1;
			
			totalRead++;

			// the KMP loop 
			while (i >= 0 && (byte)b != pattern_[i])
				i = borders_[i];
			i++;
			
			// complete match found...no need to check for further characters
			if (i == pattern_.length)
				return totalRead;
		}

		// no match found
		return -1;
	}

	/**
	 * borders_[k] is the length of the longest proper border of the first k pattern bytes; for
	 * "abab" the table is -1, 0, 0, 1, 2.
	 */
	protected void preProcess(){
		int i = 0;
		int j = -1;

		borders_[i] = j;
		while (i < pattern_.length){
			while (j >= 0 && pattern_[i] != pattern_[j])
				j = borders_[j];
			borders_[++i] = ++j;
		}
	}
}
