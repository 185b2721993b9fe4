/*
 * Loads, caches and shows 48 dp thumbnail bitmaps for rows of a file list. loadImage first looks
 * in a two-level cache keyed by absolute path. The first level is an access-ordered map of up to
 * 40 strong bitmaps, and it pushes its least recently used entry into a map of soft references. On
 * a miss, loadImage records a ThumbnailRunner in mTaskMap under its FileHolder and submits it to a
 * thread pool. The runner decodes the image off the UI thread, caches it, and posts to the UI
 * thread to set the icon only if the row still has the same initTime and the file's parent equals
 * currentDir. A shared volatile cancel flag and per-runner cancel flags stop work, and a Handler
 * timer clears every cache 200 seconds after the last reset.
 */
package com.selberen.bestcrypt.thumbnail;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.util.TypedValue;

import com.selberen.bestcrypt.AppContext;
import com.selberen.bestcrypt.adapter.ViewHolder;
import com.selberen.bestcrypt.cloud.Clouds;
import com.selberen.bestcrypt.crypt.IStorage;
import com.selberen.bestcrypt.crypt.Storages;
import com.selberen.bestcrypt.file.FileHolder;
import com.selberen.bestcrypt.file.ICloudFile;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.container.NativeFile;
import com.selberen.bestcrypt.file.share.ShareFile;
import com.selberen.bestcrypt.imageviewer.BitmapHelper;
import com.selberen.bestcrypt.imageviewer.ThumbnailLoadingTask;
import com.selberen.bestcrypt.share.Shares;
import com.selberen.bestcrypt.util.FileUtils;
import com.selberen.bestcrypt.util.Logger;
import com.selberen.bestcrypt.util.Utils;

import java.io.File;
import java.io.FileFilter;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class ThumbnailLoader {
	/**
	 * Guarded by synchronizing on the map itself at every use in this class; getHardBitmapCache
	 * hands it out without the lock.
	 */
	private final LinkedHashMap<String, Bitmap> mHardBitmapCache;
	/**
	 * Holds bitmaps evicted from the hard cache; the garbage collector may clear them, and a
	 * lookup that finds a cleared reference removes the entry.
	 */
	private ConcurrentHashMap<String, SoftReference<Bitmap>> mSoftBitmapCache;
	private ThreadPoolExecutor mExecutor;
	/**
	 * Absolute paths for which loadImage returns at once; cleared only by clearCaches.
	 */
	private ArrayList<String> mBlacklist;
	public static final int MAX_POOL_SIZE = 8;
	/**
	 * Core thread count of the executor; setPoolSize may lower the requested value.
	 */
	private int poolSize = 4;
	/**
	 * Read on worker threads and the UI thread; once true, loadImage does nothing until a
	 * setPreviewLoadingCancelled call passes false.
	 */
	private volatile boolean cancel;
	private static final int MAX_CACHE_CAPACITY = 40;
	private int thumbnailEdge;
	private int thumbnailWidth;
	private int thumbnailHeight;
	/**
	 * One runner per FileHolder; a second loadImage for the same holder replaces the mapping, and
	 * runners remove themselves when they finish or skip.
	 */
	private ConcurrentHashMap<FileHolder, ThumbnailRunner> mTaskMap;
	private static final int DELAY_BEFORE_PURGE_IN_SEC = 200;
	private Runnable purger;
	private Handler purgeHandler;
	private IFile currentDir;
	private BroadcastReceiver mRefreshReceiver;

	/**
	 * Prints executor statistics every delayInSec seconds; an interrupt only prints a stack trace
	 * and the loop goes on, so only shutdown ends it.
	 */
	public class MonitorThread implements Runnable {
		private ThreadPoolExecutor executor;

		private int delayInSec;
		private boolean run = true;

		public MonitorThread(ThreadPoolExecutor executor, int delay) {
			this.executor = executor;
			this.delayInSec = delay;
		}

		public void shutdown() {
			this.run = false;
		}

		@Override
		public void run() {
			while (run) {
				System.out.println(String.format(
						"[monitor] [%d/%d] Active: %d, Completed: %d, Task: %d, isShutdown: %s, isTerminated: %s",
						this.executor.getPoolSize(), this.executor.getCorePoolSize(),
						this.executor.getActiveCount(), this.executor.getCompletedTaskCount(),
						this.executor.getTaskCount(), this.executor.isShutdown(),
						this.executor.isTerminated()));
				try {
					// Converts seconds to milliseconds, e.g. a delay of 5 sleeps 5000 ms.
					Thread.sleep(delayInSec * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public ThumbnailLoader(Context context) {
		// Converts 48 dp to pixels with the display density and truncates, e.g. density 2.0 gives
		// 96 px; width and height both use this edge.
		this.thumbnailEdge = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
				context.getResources().getDisplayMetrics());
		this.thumbnailWidth = thumbnailEdge;
		this.thumbnailHeight = thumbnailEdge;
		purger = new Runnable() {
			@Override
			public void run() {
				Logger.logV("DIR_ThumbnailLoader", "Purge Timer hit; Clearing Caches.");
				clearCaches();
			}
		};
		// A Handler built without a Looper binds to the calling thread's looper, so the
		// constructor must run on a looper thread, and the purger runs there.
		purgeHandler = new Handler();

		// Four core threads, up to eight in all, and threads above the core count end after 60
		// idle seconds.
		mExecutor = new ThreadPoolExecutor(
				poolSize,
				MAX_POOL_SIZE,
				60,
				TimeUnit.SECONDS,
				new BlockingLifoQueue());
		mBlacklist = new ArrayList<String>();
		mTaskMap = new ConcurrentHashMap<FileHolder, ThumbnailLoader.ThumbnailRunner>() ;
		mSoftBitmapCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>(MAX_CACHE_CAPACITY / 2);

		// With access order true, each get moves the entry to the end. removeEldestEntry runs
		// after every put, so the 41st entry moves the least recently used one to the soft cache
		// and keeps the map at 40.
		mHardBitmapCache = new LinkedHashMap<String, Bitmap>(MAX_CACHE_CAPACITY / 2, 0.75f, true) {
			private static final long serialVersionUID = 1347795807259717646L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
				if (size() > MAX_CACHE_CAPACITY) {
					mSoftBitmapCache.put(eldest.getKey(), new SoftReference<Bitmap>(eldest.getValue()));
					return true;
				} else {
					return false;
				}
			}
		};
	}

	public int getThumbnailEdge() {
		return this.thumbnailEdge;
	}

	public void loadImage(FileHolder holder, ViewHolder viewHolder) {
		// Cheap exits come before the timer reset and the cache lookup.
		if (cancel || mBlacklist.contains(holder.getFile().getAbsolutePath())) {
			return;
		}
		
		// Each call restarts the 200 second countdown, so caches are purged only after a quiet
		// period.
		resetPurgeTimer();
		// A cache hit sets the image synchronously on the calling thread and also stores it as the
		// holder's preview.
		Bitmap bitmap = getBitmapFromCache(holder.getFile().getAbsolutePath());
		if (bitmap != null) {
			viewHolder.icon.setImageBitmap(bitmap);
			holder.setPreview(new BitmapDrawable(viewHolder.icon.getResources(), bitmap));
			return;
		}

		if(cancel) return;
		
		// The runner's constructor casts the icon view's context to Activity, so the view must
		// belong to an Activity.
		ThumbnailRunner runner = new ThumbnailRunner(new Thumbnail(viewHolder, holder));
		WeakReference<ThumbnailRunner> wr = new WeakReference<ThumbnailRunner>(runner);
		// Registered before submission so the cancel methods can reach the runner while it is
		// still queued.
		mTaskMap.put(runner.thumb.holder, runner);
		// The local variable and mTaskMap still hold the runner strongly, so the weak reference
		// yields it. submit wraps it in a FutureTask, and that wrapper is what sits in the queue,
		// so it is kept for clearUnexecutedTasks to match.
		FutureTask<?> fTask = (FutureTask<?>) mExecutor.submit(wr.get());
		runner.future = fTask;
	}
	
	public boolean removeThumbnail(String key){
		synchronized (mHardBitmapCache) {
			// The non-short-circuit | removes the key from both maps; the result is true if either
			// held it.
			return mHardBitmapCache.remove(key) != null | mSoftBitmapCache.remove(key) != null;
		}
	}

	/**
	 * Prunes runners marked cancelled while scanning, and casts each file of the given storage to
	 * NativeFile, so files of that storage must be NativeFile instances.
	 */
	public Set<NativeFile> getRunningThumbnails(IStorage storage) {
		Set<NativeFile> result = new HashSet<NativeFile>();
		Iterator<Map.Entry<FileHolder, ThumbnailRunner>> it = mTaskMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<FileHolder, ThumbnailRunner> pair = it.next();
			if(pair.getValue().isCancelled()){
				it.remove();
				continue;
			}

			IFile file = pair.getKey().getFile();
			IStorage fileStorage = Storages.getStorageToWhomFileBelongs(file);
			if (fileStorage != null && storage.equals(fileStorage)) {
				result.add((NativeFile) file);
			}
		}
		return result;
	}
	
	private static Drawable getAssociatedAppIconDrawable(FileHolder holder, Context context) {
		PackageManager packageManager = context.getPackageManager();
		Intent viewerIntent = FileUtils.getViewIntentFor(holder, context);
		ResolveInfo info = packageManager.resolveActivity(viewerIntent, PackageManager.MATCH_DEFAULT_ONLY);
		if(!FileUtils.isResolverActivity(info)){
			return info.loadIcon(packageManager);
		}
		else {
			//an undetermined MimeType has no associated application to take the icon from
			if(!holder.getMimeType().equals("*/*")){
				List<ResolveInfo> infoList = packageManager.queryIntentActivities(viewerIntent, PackageManager.MATCH_DEFAULT_ONLY);
				if (infoList!=null && infoList.size()>0){
					return infoList.get(infoList.size()-1).loadIcon(packageManager);
				}
			}
		}

		return null;
	}

	/**
	 * After this the executor accepts no new tasks; only setPoolSize builds a new one.
	 */
	public void cancel() {
		this.cancel = true;
		
		if (!mExecutor.isShutdown()) {
			mExecutor.shutdown();
		}

		stopPurgeTimer();
		clearCaches();
	}
	
	/**
	 * Removes tasks that are queued but not started. The queue holds the FutureTasks made by
	 * submit, so contains compares against runner.future. Dropped runners never run and so never
	 * remove themselves, which is why they are removed here; removing during iteration of a
	 * ConcurrentHashMap is allowed.
	 */
	public void clearUnexecutedTasks(){
		List<Runnable> dropped = new ArrayList<Runnable>();
		mExecutor.getQueue().drainTo(dropped);
		for (ThumbnailRunner runner : mTaskMap.values()) {
			if (dropped.contains(runner.future)) {
				mTaskMap.remove(runner.thumb.holder, runner);
			}
		}
	}
	
	/**
	 * Passing false only clears the global flag; runners marked earlier stay cancelled.
	 */
	public void setPreviewLoadingCancelled(boolean cancel) {
		this.cancel = cancel;
		if(cancel){
			BitmapHelper.cancelLoading();
			for(ThumbnailRunner task: mTaskMap.values()){
				task.setCancelled(true);
			}
		}
	}
	
	/**
	 * Only runners for files of this storage are marked, but the global flag still blocks
	 * loadImage for every file.
	 */
	public void setPreviewLoadingCancelled(boolean cancel, IStorage storage) {
		this.cancel = cancel;
		if(cancel){
			BitmapHelper.cancelLoading(storage);
			for(Map.Entry<FileHolder, ThumbnailLoader.ThumbnailRunner> entry: mTaskMap.entrySet()){
				IStorage fileStorage = Storages.getStorageToWhomFileBelongs(entry.getKey().getFile());
				if(storage.equals(fileStorage)){
					entry.getValue().setCancelled(true);
				}
			}
		}
	}
	
	/**
	 * Matches runners by resolving each cloud file's URI to its cloud.
	 */
	public void setPreviewLoadingCancelled(boolean cancel, Clouds cloud) {
		this.cancel = cancel;
		if(cancel){
			BitmapHelper.cancelLoading(cloud);
			for(Map.Entry<FileHolder, ThumbnailLoader.ThumbnailRunner> entry: mTaskMap.entrySet()){
				IFile file = entry.getKey().getFile();
				if(file instanceof ICloudFile && cloud.equals(Clouds.getCloudByUri(file.getUri()))){
					entry.getValue().setCancelled(true);
				}
			}
		}
	}
	
	/**
	 * Matches runners whose share file's URI maps to a share titled providerName.
	 */
	public void setPreviewLoadingCancelled(boolean cancel, String providerName) {
		this.cancel = cancel;
		if(cancel){
			BitmapHelper.cancelLoading(providerName);
			for(Map.Entry<FileHolder, ThumbnailLoader.ThumbnailRunner> entry: mTaskMap.entrySet()){
				IFile file = entry.getKey().getFile();
				if(file instanceof ShareFile && providerName.equals(Shares.getInstance().getShareTitle(file.getUri()))){
					entry.getValue().setCancelled(true);
				}
			}
		}
	}

	public void stopPurgeTimer() {
		purgeHandler.removeCallbacks(purger);
	}

	/**
	 * Removing first keeps at most one purge pending.
	 */
	public void resetPurgeTimer() {
		purgeHandler.removeCallbacks(purger);
		purgeHandler.postDelayed(purger, DELAY_BEFORE_PURGE_IN_SEC * 1000);
	}

	public void clearCaches() {
		mSoftBitmapCache.clear();
		synchronized (mHardBitmapCache) {
			mHardBitmapCache.clear();
		}
		mBlacklist.clear();
	}

	/**
	 * A hard hit is re-inserted at the most recently used end. A soft hit is returned without
	 * being moved back into the hard cache.
	 */
	private Bitmap getBitmapFromCache(String key) {
		Bitmap bitmap = null;

		synchronized (mHardBitmapCache) {
			bitmap = mHardBitmapCache.get(key);
			if (bitmap != null) {
				mHardBitmapCache.remove(key);
				mHardBitmapCache.put(key, bitmap);
				return bitmap;
			}
		}

		SoftReference<Bitmap> bitmapReference = mSoftBitmapCache.get(key);
		if (bitmapReference != null) {
			bitmap = bitmapReference.get();
			if (bitmap != null) {
				return bitmap;
			} else {
				mSoftBitmapCache.remove(key);
			}
		}

		return null;
	}

	/**
	 * Returns null when loading is cancelled, the file is missing, or decoding fails; otherwise it
	 * scales to thumbnailEdge and applies the overlay.
	 */
	private Bitmap decodeFile(IFile file, Context context) {
		if (cancel || !file.exists()) {
			return null;
		}
		Bitmap src = BitmapHelper.processImage(file, thumbnailEdge, context.getContentResolver(), true);
		if (src == null)
			return null;
		return Utils.setOverlay(file, src, context, thumbnailEdge);
	}

	public void addPreviewToHardBitmapCache(ThumbnailLoadingTask thumbnailLoadingTask) {
		if(thumbnailLoadingTask == null || thumbnailLoadingTask.getFile() == null
				|| thumbnailLoadingTask.getFile().getAbsolutePath() == null) return;
		
		synchronized (mHardBitmapCache) {
			mHardBitmapCache.put(thumbnailLoadingTask.getFile().getAbsolutePath(), 
					thumbnailLoadingTask.getBitmap());
		}
	}

	public void addPreviewToHardBitmapCache(String key, Bitmap bitmap) {
		synchronized (mHardBitmapCache) {
			mHardBitmapCache.put(key, bitmap);
		}
	}

	public boolean isInHardBitmapCache(String key) {
		synchronized (mHardBitmapCache) {
			return mHardBitmapCache.containsKey(key);
		}
	}

	public Bitmap getFromHardBitmapCache(String key) {
		synchronized (mHardBitmapCache) {
			return mHardBitmapCache.get(key);
		}
	}

	/**
	 * For an APK it parses the archive and points sourceDir and publicSourceDir at it, so loadIcon
	 * can read the package's own icon. Otherwise it uses the icon registered for the MIME type,
	 * and failing that the first activity that can view the file.
	 */
	private Drawable getDrawableForMimetype(FileHolder holder, Context context) {

		if (holder.getMimeType() == null)
			return null;
		Drawable retVal = null;
		PackageManager packageManager = context.getPackageManager();
		if ("application/vnd.android.package-archive"
				.equals(holder.getMimeType())) {
			String pkg = holder.getFile().getAbsolutePath();
			PackageInfo packageInfo = packageManager.getPackageArchiveInfo(pkg, PackageManager.GET_ACTIVITIES);
			if (packageInfo != null) {
				ApplicationInfo appInfo = packageInfo.applicationInfo;
				appInfo.sourceDir = pkg;
				appInfo.publicSourceDir = pkg;
				retVal = appInfo.loadIcon(packageManager);
				return retVal;
			}
		}
		Drawable defDrawable = Utils.getIconForFile(((AppContext) context.getApplicationContext()).getMimeTypes(),
				holder.getMimeType(), holder.getFile(), context);
		if (defDrawable != null)
			return defDrawable;
		else {
			Uri link;
			link = holder.getFile().getUri();
			Intent tmpIntent = new Intent(Intent.ACTION_VIEW);
			tmpIntent.setDataAndType(link, holder.getMimeType());
			List<ResolveInfo> infos = packageManager.queryIntentActivities(
					tmpIntent, PackageManager.MATCH_DEFAULT_ONLY);
			if (infos != null && infos.size() > 0) {
				ResolveInfo info = infos.get(0);
				retVal = info.loadIcon(packageManager);
			}
		}
		return retVal;
	}

	public LinkedHashMap<String, Bitmap> getHardBitmapCache() {
		return mHardBitmapCache;
	}

	/**
	 * Uses a plain prefix match, so "/a/b" also removes entries under "/a/bc".
	 */
	public void clearOnPath(String pathToParentDirectory) {
		synchronized (mHardBitmapCache) {
			Iterator<Map.Entry<String, Bitmap>> it = mHardBitmapCache.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Bitmap> pair = it.next();
				String key = pair.getKey();
				if (key.startsWith(pathToParentDirectory)) {
					it.remove();
				}
			}
		}
		Iterator<Map.Entry<String, SoftReference<Bitmap>>> softIterator = mSoftBitmapCache.entrySet().iterator();
		while (softIterator.hasNext()) {
			Map.Entry<String, SoftReference<Bitmap>> pair = softIterator.next();
			String key = pair.getKey();
			if (key.startsWith(pathToParentDirectory)) {
				softIterator.remove();
			}
		}
	}

	public void setCurrentDir(IFile currentDir) {
		this.currentDir = currentDir;
	}
	
	/**
	 * False when currentDir is unset; a result decoded after the user leaves the folder is cached
	 * but not shown.
	 */
	private boolean isActual(Thumbnail thumb){
		return thumb.holder.getFile().getParentFile().equals(currentDir);
	}

	/**
	 * Requesting 4 on an 8-core device gives core 4 and max 4. Requesting 8 there gives core 4 and
	 * max 8, and requesting 1 gives 1 and 1. Queued tasks are dropped, and shutdownNow interrupts
	 * running ones.
	 */
	public void setPoolSize(int poolSize) {
		this.poolSize = poolSize;
		if(poolSize != 1)
		{
			int numCores = getNumberOfCores();
			if(poolSize >= numCores)
			this.poolSize = Math.max(1, numCores/2);
		}
		clearUnexecutedTasks();
		if (!mExecutor.isShutdown()) {
			this.mExecutor.shutdownNow();
		}
		this.mExecutor = new ThreadPoolExecutor(
				this.poolSize,
				poolSize,
				60,
				TimeUnit.SECONDS,
				new BlockingLifoQueue());
	}

	public int getPoolSize() {
		return poolSize;
	}

	/**
	 * Runs on the UI thread and rechecks the flag, the folder and the row's initTime before
	 * showing the bitmap.
	 */
	private class ThumbnailUpdater implements Runnable {
		private Thumbnail thumb;
		private Bitmap bitmap;

		public ThumbnailUpdater(Bitmap result, Thumbnail item) {
			this.bitmap = result;
			this.thumb = item;
		}

		@Override
		public void run() {
			if (bitmap != null && !cancel && isActual(thumb) && thumb.initTime == thumb.viewHolder.initTime) {
				thumb.viewHolder.icon.setImageBitmap(bitmap);
				thumb.holder.setPreview(new BitmapDrawable(thumb.viewHolder.icon.getResources(), bitmap));
			}
			// Releases the reference to the row's views once the update is done.
			thumb = null;
		}
	}

	/**
	 * initTime snapshots the view holder's value when loading is requested; the runner and the
	 * updater compare the two and skip work when they differ.
	 */
	private class Thumbnail{
		public volatile long initTime;
		public Context getContext() {
			return viewHolder.icon.getContext();
		}
		public ViewHolder viewHolder;
		public FileHolder holder;

		public Thumbnail(ViewHolder viewHolder, FileHolder holder) {
			super();
			this.viewHolder = viewHolder;
			this.holder = holder;
			this.initTime = viewHolder.initTime;
		}
	}

	private class ThumbnailRunner implements Runnable {

		private volatile boolean removed;

		private volatile FutureTask<?> future;
				
		private volatile boolean isCancelled;
		
		public void setCancelled(boolean isCancelled) {
			this.isCancelled = isCancelled;
		}
		
		public boolean isCancelled() {
			return isCancelled;
		}

		private Thumbnail thumb;
		private Activity activity;
		private ContentResolver resolver;


		ThumbnailRunner(Thumbnail item) {
			this.thumb = item;
			activity = (Activity) item.getContext();
			this.resolver = activity.getContentResolver();
		}

		@Override
		public void run() {
			// Skipped work still leaves mTaskMap; removed records whether the entry was still
			// there.
			if (isCancelled || thumb.initTime != thumb.viewHolder.initTime) {
				removed = mTaskMap.remove(thumb.holder) != null;
				return;
			}

			Bitmap result = null;
			try {
				// Any decoding exception is printed and treated as a null result, which leads to
				// the fallback icon.
				result = decodeFile(thumb.holder.getFile(), activity);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Removed before the second check, so a runner cancelled during decoding is not left
			// in the map.
			mTaskMap.remove(thumb.holder);
			
			if (isCancelled || thumb.initTime != thumb.viewHolder.initTime) {
				return;
			}
			
			// Cached before the UI-thread check, so the bitmap is reused later even if this row no
			// longer wants it.
			if (result != null) {
				synchronized (mHardBitmapCache) {
					mHardBitmapCache.put(thumb.holder.getFile().getAbsolutePath(), result);
				}
				activity.runOnUiThread(new ThumbnailUpdater(result, thumb));
			} else {
				// Without a bitmap the row gets the holder's best icon, under the same folder and
				// initTime checks.
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (isActual(thumb) && thumb.initTime == thumb.viewHolder.initTime) {
							thumb.viewHolder.icon.setImageDrawable(thumb.holder
									.getBestIcon());
						}
						thumb = null;
					}
				});
			}
		}
	}
	
	/**
	 * Counts entries in the CPU sysfs directory named "cpu" plus digits; any exception, including
	 * a null listing, gives 1.
	 */
	private int getNumCoresOldPhones() {
	    //Filter to list only CPU devices in the directory
	    class CpuFilter implements FileFilter {
	        @Override
	        public boolean accept(File pathname) {
	            //Check if filename is "cpu", followed by a number
	            if(Pattern.matches("cpu[0-9]+", pathname.getName())) {                  
	                return true;
	            }
	            return false;
	        }       
	    }
	    try {
	        //Get directory containing CPU info
	        File dir = new File("/sys/devices/system/cpu/");
	        //Filter to only list the devices we care about
	        File[] files = dir.listFiles(new CpuFilter());
	        //Return the number of cores (virtual CPU devices)
	        return files.length;
	    } catch(Exception e) {
	        return 1;
	    }
	}
	
	/**
	 * Used by setPoolSize to cap large requests at half the processor count.
	 */
	private int getNumberOfCores() {
		return Runtime.getRuntime().availableProcessors();
	}
}
