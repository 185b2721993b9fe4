/*
 * Holds an origin file and its sync target, and tells whether the target lies in a cloud or
 * whether a given file is either end.
 */
package com.selberen.bestcrypt.service.copy;

import com.selberen.bestcrypt.cloud.Clouds;
import com.selberen.bestcrypt.file.ICloudFile;
import com.selberen.bestcrypt.file.IFile;

public class SynchronizationPair {

	IFile origin;
	IFile target;

	public SynchronizationPair(IFile origin, IFile target){
		this.origin = origin;
		this.target = target;
	}

	public IFile getTarget() {
		return target;
	}
	
	public IFile getOrigin(){
		return origin;
	}
	
	/**
	 * True only when the target is a cloud file whose own cloud contains its URI.
	 */
	public boolean isSyncToCloud(){
		Clouds cloud = target instanceof ICloudFile ? ((ICloudFile)target).getCloud() : null;
		return cloud != null && cloud.isInside(target.getUri());
	}
	
	public boolean isSyncPending(IFile file){
		return target.equals(file) || origin.equals(file);
	}
}
