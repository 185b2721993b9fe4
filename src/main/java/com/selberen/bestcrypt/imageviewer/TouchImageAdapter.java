/*
 * Supplies pages for an image pager and loads their pictures on one background thread.
 * instantiateItem shows a cached preview or a stub, then queues a full-size load for that page.
 * The worker reorders that queue around currentPosition and serves it before a lazily built list
 * of thumbnail loads for every uncached file; it sleeps when both are empty. Finished page loads
 * go through a Handler to the thread that built the adapter, which sets the bitmap on the view and
 * hides the status text for the current page. startImageLoading must run before anything loads,
 * and cancelImageLoading stops the worker and clears both task sets.
 */
package com.selberen.bestcrypt.imageviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.selberen.bestcrypt.AppContext;
import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.thumbnail.ThumbnailLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

public class TouchImageAdapter extends PagerAdapter {
    private static final int MESSAGE_SHOW_FILE = 1;
    private static final int FIRST_POSITION = 0;

    /**
     * Starts far from any page index: a queued position p of 0 or more gives p - (-100) > 2, so
     * the reorder step drops every queued page load until setCurrentPosition is called.
     */
    private int currentPosition = -100;
    private List<IFile> picturesArray;
    private ThumbnailLoader thumbnailLoader;
    private LoadImageHandler loadImageHandler;
    /**
     * Starts true, so the worker begins only through startImageLoading; the worker re-reads it on
     * each pass, hence volatile.
     */
    private volatile boolean isCancelled = true;
    /**
     * The worker started last; an older worker leaves its loop once this no longer refers to it.
     */
    private volatile Thread loadingThread;
    /**
     * Thumbnail loads for each file without a cached preview; null until the worker first finds
     * both sources empty, then built once and consumed from its head.
     */
    private List<ThumbnailLoadingTask> taskList;
    /**
     * Full-size loads for pages made by instantiateItem, capacity 1024 with fair ordering; add
     * throws IllegalStateException when it is full.
     */
    private ArrayBlockingQueue<ImageLoadingTask> taskQueue;
    /**
     * Shorter screen side in pixels, passed to each page load as its size limit.
     */
    private int imageMaxSize;

    public TouchImageAdapter(List<IFile> picturesArray, TextView tv, ImageActivity activity) {
        this.picturesArray = picturesArray;
        thumbnailLoader = ((AppContext)activity.getApplicationContext()).getThumbnailLoader();
        imageMaxSize = getImageMaxSize(activity);
        loadImageHandler = new LoadImageHandler(tv);
        taskQueue = new ArrayBlockingQueue<ImageLoadingTask>(1024, true);
    }

    /**
     * Linear scan of pending page loads; a task the worker has already taken no longer counts.
     */
    public boolean isTaskQueueContains(int pos) {
        for (ImageLoadingTask task : taskQueue) {
            if (task.getPosition() == pos) {
                return true;
            }
        }
        return false;
    }

    private class LoadingImageRunnable implements Runnable {
        @Override
        public void run() {
            // Also exits when a newer worker has been started, so a restart leaves only one thread
            // consuming the queues.
            while (!isCancelled && loadingThread == Thread.currentThread()) {
                try {

                    if ((!taskQueue.isEmpty() || (taskList != null && !taskList.isEmpty()))) {
                        boolean processed ;
                        ThumbnailLoadingTask task;
                        // Page loads win over thumbnails, and reordering first puts the current
                        // page at the head.
                        if (!taskQueue.isEmpty()) {
                            reorderAndDropUnnecessaryTasks();
                            task = taskQueue.poll();
                        } else if (!taskList.isEmpty()){
                            task = taskList.remove(FIRST_POSITION);
                        }
                        else {
                            task = null;
                        }
                        // A task rejected by isFeasible is discarded without processing.
                        if (task != null && task.isFeasible()) {
                            processed = false;
                            try {
                                processed = task.processImage(AppContext.getContext().getContentResolver());
                            } catch (SecurityException se) {
                                se.printStackTrace();
                            }
                            if (processed){
                                // For a page this posts the task to the handler; for a thumbnail
                                // it stores the preview.
                                task.useImage();
                                String filePatch = task.getFile().getAbsolutePath();
                                // A full-size page load also fills the preview cache, scaled to
                                // the thumbnail edge, when that path has no preview yet.
                                if (!thumbnailLoader.isInHardBitmapCache(filePatch)) {
                                    Bitmap bitmap = task.getBitmap();
                                    if (bitmap != null) {
                                        Bitmap resized = BitmapHelper.resize(bitmap, thumbnailLoader.getThumbnailEdge());
                                        thumbnailLoader.addPreviewToHardBitmapCache(filePatch, resized);
                                    }
                                }
                            }
                        }
                    } else  {
                        // The thumbnail list is built only after both sources are first empty;
                        // after that an idle worker checks again every second.
                        if (taskList == null) {
                            initTaskList(thumbnailLoader.getThumbnailEdge());
                        } else {
                            Thread.sleep(1000);
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public int getCount() {
        return picturesArray.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void startUpdate(View container) {
        System.out.println();
    }


    @Override
    public View instantiateItem(ViewGroup container, int position) {
        // The cached preview or stub shows at once; useImage only posts to the handler, so the
        // view is touched on the handler's thread, not the worker.
        Context context = container.getContext();
        TouchImageView img = new TouchImageView(context);
        IFile file = picturesArray.get(position);
        Bitmap cropedBitmap = thumbnailLoader.getFromHardBitmapCache(file.getAbsolutePath());
        if (cropedBitmap == null) {
            img.setImageResource(R.drawable.stub_image);
        } else {
            img.setImageBitmap(cropedBitmap);
        }
        taskQueue.add(new ImageLoadingTask(file, imageMaxSize, img, position) {
            @Override
            public void useImage() throws InterruptedException {
                Message msg = new Message();
                msg.what = MESSAGE_SHOW_FILE;
                msg.obj = this;
                loadImageHandler.sendMessage(msg);
            }
        });

        container.addView(img, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return img;
    }

    /**
     * Rebuilds the page queue around currentPosition: the current page first, then offsets +1, +2,
     * -1, -2, taking only the first task found for each offset. E.g. current 5 and queued
     * 3,4,5,6,7,9,1 gives 5,6,7,4,3; 9 is more than 2 ahead and 1 matches no offset, so both are
     * discarded.
     */
    private void reorderAndDropUnnecessaryTasks() {
        List<ImageLoadingTask> drainedTasks = new ArrayList<ImageLoadingTask>();
        taskQueue.drainTo(drainedTasks);
        List<ImageLoadingTask> taskForDrop = new ArrayList<ImageLoadingTask>();
        for (ImageLoadingTask task : drainedTasks) {
            if (task.getPosition() - currentPosition > 2) {
                taskForDrop.add(task);
            } else if (task.getPosition() == currentPosition) {
                // Every task for the current page is re-queued here, duplicates included, ahead of
                // the neighbours.
                taskQueue.add(task);
                taskForDrop.add(task);
            }
        }

        drainedTasks.removeAll(taskForDrop);

        int[] order = new int [] {1, 2, -1, -2};
        for (int i = 0; i < order.length; i++) {
            int currOrder = order[i];
            for (ImageLoadingTask task : drainedTasks) {
                if (task.getPosition() - currentPosition == currOrder) {
                    taskQueue.add(task);
                    break;
                }
            }
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * Built in the adapter constructor, so with the no-argument Handler constructor its messages
     * run on that thread's looper; the weak reference keeps the status text view collectible.
     */
    private class LoadImageHandler extends Handler {
        private WeakReference<TextView> networkStateTvWeak;

        public LoadImageHandler(TextView networkStateTv) {
            networkStateTvWeak = new WeakReference<>(networkStateTv);
        }

        @Override
        public void handleMessage(Message msg) {
            ImageLoadingTask task = (ImageLoadingTask) msg.obj;
            switch (msg.what) {
                case MESSAGE_SHOW_FILE:
                    TextView networkStateTv = networkStateTvWeak.get();
                    // Only the current page's arrival hides the status text; other pages still get
                    // their bitmap below.
                    if (networkStateTv != null && currentPosition == task.getPosition()) {
                        networkStateTv.setVisibility(View.INVISIBLE);
                    }
                    task.setBitmapToView();
                    break;
            }
        }
    }

    /**
     * E.g. a 1080 x 1920 display gives 1080.
     */
    private int getImageMaxSize(Context context) {
        int imageMaxSize;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        System.out.println("Screen width: " + width + " height: " + height);
        imageMaxSize = Math.min(width, height);
        return imageMaxSize;
    }

    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
    }

    /**
     * A synchronized LinkedList makes removal from the head cheap and lets cancelImageLoading
     * clear it from another thread; files already in the preview cache get no task.
     */
    private void initTaskList(final int crLength) {
        taskList = Collections.synchronizedList(new LinkedList<ThumbnailLoadingTask>());
        for (final IFile currFile : picturesArray) {
            Bitmap thumbnail = thumbnailLoader.getFromHardBitmapCache(currFile.getAbsolutePath());
            if (thumbnail == null) {
                taskList.add(new ThumbnailLoadingTask(currFile, crLength) {
                    @Override
                    public void useImage() {
                        thumbnailLoader.addPreviewToHardBitmapCache(this);
                    }
                });
            }
        }
    }

    /**
     * Does nothing when already cancelled. Setting isCancelled first makes the worker leave its
     * loop after its current step; taskList is emptied but stays non-null, so a restart finds it
     * empty and does not rebuild it.
     */
    public void cancelImageLoading() {
        if (!isCancelled) {
            isCancelled = true;
            thumbnailLoader.resetPurgeTimer();
            thumbnailLoader.setPreviewLoadingCancelled(false);
            if (taskList != null) {
                taskList.clear();
            }
            taskQueue.clear();
            BitmapHelper.cancelLoading();
        }
    }

    /**
     * Acts only when cancelled, so repeated calls start one worker; loadingThread is set before
     * start so the new thread passes its own identity check.
     */
    public void startImageLoading() {
        if (isCancelled) {
            thumbnailLoader.stopPurgeTimer();
            thumbnailLoader.setPreviewLoadingCancelled(true);
            isCancelled = false;
            Thread th = new Thread(new LoadingImageRunnable());
            loadingThread = th;
            th.start();
        }
    }
}
