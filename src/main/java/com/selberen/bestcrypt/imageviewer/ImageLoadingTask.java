/*
 * Extends the thumbnail load with a pager position and the page view that receives the bitmap. Two
 * tasks are equal when their positions match, so a set holds at most one task per page, whatever
 * file each one carries.
 */
package com.selberen.bestcrypt.imageviewer;

import com.selberen.bestcrypt.file.IFile;

import java.lang.ref.WeakReference;

/**
 * Lazy image load
 */
public abstract class ImageLoadingTask extends ThumbnailLoadingTask {

	private int position = -1;

    /**
     * Held weakly so a pending load does not keep a discarded page alive; setBitmapToView skips a
     * view that has been collected.
     */
    private WeakReference<TouchImageView> viewWeak;


	/**
	 * Leaves position at -1 and no view; setPosition and setView supply them later.
	 */
	public ImageLoadingTask(IFile file, int imageSize) {
		super(file, imageSize);
	}

    public ImageLoadingTask(IFile file, int imageSize, TouchImageView view, int position) {
        super(file, imageSize);

        this.viewWeak = new WeakReference<>(view);

        this.position = position;
    }

    public int getPosition() {
		return position;
	}

    public TouchImageView getView() {
        return viewWeak.get();
    }

    public void setBitmapToView() {
		TouchImageView view = viewWeak.get();

        if (view != null) {
            view.setImageBitmap(bitmap);
        }
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		
		if(!(o instanceof ImageLoadingTask)) {
			return false;
		}

		ImageLoadingTask task = (ImageLoadingTask) o;

		return position == task.position;
	}
	
	@Override
	public int hashCode() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void setView(TouchImageView view) {
        this.viewWeak = new WeakReference<TouchImageView>(view);
	}
}
