/*
 * Static entry points wrap each request in a Job, append it to a shared queue, start a single
 * worker thread and try to start the service. The worker takes the head job and runs copy,
 * synchronize or truncate according to its mode. It removes the job from the queue only after the
 * job ends, so isItemBlocked, isInvolved and setOperationCancelled still see the running job. The
 * queue's monitor also guards the worker reference and the synchronization pairs in progress.
 * Dialog answers arrive through volatile flags that the worker polls every 200 ms, and
 * cancellation is a flag checked between buffers, items and sync entries. The service instance
 * serves only the foreground notification: when the queue runs dry, the worker clears itself and
 * stops the service.
 */
package com.selberen.bestcrypt.service.copy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.selberen.bestcrypt.AppContext;
import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.cloud.Clouds;
import com.selberen.bestcrypt.crypt.IStorage;
import com.selberen.bestcrypt.crypt.Storage;
import com.selberen.bestcrypt.crypt.Storages;
import com.selberen.bestcrypt.file.FileFactory;
import com.selberen.bestcrypt.file.FileHolder;
import com.selberen.bestcrypt.file.ICloudFile;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.IProgressListener;
import com.selberen.bestcrypt.file.share.ShareFile;
import com.selberen.bestcrypt.file.local.JavaFile;
import com.selberen.bestcrypt.file.removable.SafFile;
import com.selberen.bestcrypt.fragment.OptionsFragment;
import com.selberen.bestcrypt.receiver.CopyCancelReceiver;
import com.selberen.bestcrypt.storagetask.StorageStatus;
import com.selberen.bestcrypt.util.FileUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Copies, moves, synchronizes (cloud file against its local mirror) and truncates files of any
 * kind: local, SAF, inside open storages, on clouds and on shares. Jobs queue up and run one by
 * one on a worker thread; the service itself keeps the process alive and shows the progress
 * notification once the user sends the operation to the background.
 * <p>
 * Progress and questions go out as broadcasts, local ones from API 33 and package-scoped ones
 * below (FILE_EXISTS, SUCCESSFUL and REFRESH_FOLDER sticky there, as their receivers remove them):
 * UPDATE_PROGRESS, FILE_EXISTS, INSUFFICIENT_SPACE, ERROR_GETTING_SPACE, READ_ONLY,
 * COPY_IMPOSSIBLE and STORAGE_MOUNTED for IdleActivity; SUCCESSFUL, FILE_PROCESSED,
 * REFRESH_FOLDER, SET_SYNC_ICON, SYNC_PAUSED_LOCAL/CLOUD and RESTORE_FOLDER for SimpleFileListFragment. The
 * dialogs answer through the static set* methods.
 */
public class CopyService extends Service {

    /**
     * Also names the worker thread and tags every log line.
     */
    private static final String TAG = "CopyService";
    /**
     * Prefix of every broadcast action, so a receiver listens for ACTION + "UPDATE_PROGRESS" and
     * the like.
     */
    private static final String ACTION = "com.selberen.bestcrypt.action.";
    /**
     * Prefix of every intent extra key, except the one the SET_SYNC_ICON broadcast uses.
     */
    private static final String EXTRA = "com.selberen.bestcrypt.extra.";
    private static final String CHANNEL_ID = "copy_channel";
    /**
     * Reuses a string resource id as the notification id, so the first foreground start and every
     * later update target the same notification.
     */
    private static final int NOTIFICATION_ID = R.string.file_transfer_title;
    /** Mirror path -> "mirror lastModified:cloud lastModified" at the last synchronization. */
    private static final String SYNC_PREFS = "synchronization_info";
    /**
     * Each read and write moves at most 262144 bytes, so a cancellation stops a running transfer
     * within one buffer.
     */
    private static final int BUFFER_SIZE = 256 * 1024;
    /**
     * Milliseconds between unforced progress updates, compared against System.currentTimeMillis in
     * progress().
     */
    private static final long PROGRESS_INTERVAL = 500;

    /**
     * Answers that askFileExists maps the dialog's flags to: keep both under a unique name, leave
     * the item, or write over the existing one.
     */
    private static final int CHOICE_COPY = 0;
    private static final int CHOICE_SKIP = 1;
    private static final int CHOICE_OVERWRITE = 2;

    /**
     * Set by the dialogs through the static setters and polled by the worker. runJobs resets them
     * all at the start of each job, so an answer never carries over to the next one.
     */
    private static volatile boolean copyPaused;
    private static volatile boolean copySkipped;
    private static volatile boolean copyOverwrite;
    private static volatile boolean syncPaused;
    private static volatile boolean syncSkipped;
    /**
     * Checked between items, between buffers and in every wait loop. It is cleared when the next
     * job starts.
     */
    private static volatile boolean cancelled;
    /**
     * Once true, progress goes to the notification instead of UPDATE_PROGRESS broadcasts. It goes
     * back to false when the queue empties.
     */
    private static volatile boolean inBackground;

    /** Queued jobs, the running one first; also the lock for the fields below. */
    private static final LinkedList<Job> jobs = new LinkedList<>();
    /**
     * Pairs being synchronized by the running job. isSyncPending consults them, and runJobs clears
     * them after every job.
     */
    private static final List<SynchronizationPair> syncPairs = new ArrayList<>();
    /**
     * Non-null while a worker thread exists. It is set and cleared only under the jobs lock, which
     * keeps the worker single.
     */
    private static Thread worker;
    /**
     * Null when startService was refused or the service has been destroyed; the work still runs,
     * only without a notification.
     */
    private static volatile CopyService instance;
    /**
     * Whether startForeground has already been called, so later notifications only update the
     * existing one.
     */
    private boolean foreground;

    /**
     * State of one queued request. The worker mutates its counters, and other threads read
     * `blocked` and `uploading` under the jobs lock.
     */
    private static class Job {
        final CopyServiceMode mode;
        final boolean move;
        final List<IFile> sources;
        final IFile target;
        /**
         * Target length in bytes; only truncate jobs use it, the others pass 0.
         */
        final long length;
        final boolean clearAppSettings;
        /** The name a single copied file is saved under (Save As); null keeps each source's own. */
        String name;
        /** Mirror paths of the files a sync job covers. */
        final Set<String> mirrorPaths = new HashSet<>();
        /**
         * Starts with the sources. copyItem adds each destination and synchronize adds each mirror
         * and cloud file, so those paths count as blocked until the job leaves the queue.
         */
        final List<IFile> blocked = new ArrayList<>();
        final FileCopyResult result = FileCopyResult.getInitialResult();
        /**
         * Files and bytes to transfer, filled by count() for copies and set per pair for
         * synchronization. `current` is the byte count of the file in transfer, reset to 0 after
         * each file.
         */
        int filesNumber;
        long bytesCount;
        long current;
        long startTime;
        /**
         * Time of the last progress update; it throttles progress() to one update per
         * PROGRESS_INTERVAL.
         */
        long lastUpdate;
        /**
         * Once the progress dialog has been shown, each later update goes out even if speed and
         * size would not justify it.
         */
        boolean dialogShown;
        /**
         * Set on any error that is not a cancellation. runJobs shows a toast for it.
         */
        boolean failed;
        /**
         * The cloud file being uploaded, so setOperationCancelled can call cancelUpload on it from
         * another thread.
         */
        ICloudFile uploading;

        Job(CopyServiceMode mode, boolean move, List<IFile> sources, IFile target, long length, boolean clearAppSettings) {
            this.mode = mode;
            this.move = move;
            this.sources = sources;
            this.target = target;
            this.length = length;
            this.clearAppSettings = clearAppSettings;
            // A job blocks its sources from the moment it is queued, not only while it runs.
            blocked.addAll(sources);
        }
    }

    // ---------------------------------------------------------------- static API

    public static void copyTo(Context context, List<FileHolder> files, IFile target) {
        // Copy jobs always use COPY mode; only the move flag distinguishes them from moveTo.
        enqueue(context, new Job(CopyServiceMode.COPY, false, toFiles(files), target, 0, false));
    }

    /** Copies the file into the folder under the given name. */
    public static void saveAs(Context context, FileHolder file, IFile folder, String name) {
        // A single-file copy whose name overrides the source's name in copy().
        Job job = new Job(CopyServiceMode.COPY, false, toFiles(Collections.singletonList(file)), folder, 0, false);
        job.name = name;
        enqueue(context, job);
    }

    public static void moveTo(Context context, List<FileHolder> files, IFile target) {
        // A move tries a rename first in copyItem and otherwise copies, then deletes each source
        // that arrived.
        enqueue(context, new Job(CopyServiceMode.COPY, true, toFiles(files), target, 0, false));
    }

    /**
     * Brings each storage file and its local mirror in line: cloud files and mirrors may both be
     * given. With clearAppSettings the settings are cleared (if the user asked for that on exit)
     * once the synchronization is over.
     */
    public static void synchronize(Context context, List<FileHolder> files, boolean clearAppSettings) {
        // Sync jobs have no target; each pair finds its own destination.
        Job job = new Job(CopyServiceMode.SYNC, false, toFiles(files), null, 0, clearAppSettings);
        for (IFile file : job.sources) {
            // Records the mirror paths at once, so isSyncPending reports these files as pending
            // while the job is still queued.
            job.mirrorPaths.add(getMirrorPath(file));
        }
        enqueue(context, job);
    }

    /**
     * Cuts the file down to length, writing a shortened copy beside it (see FileUtils.truncate).
     */
    public static void truncateTo(Context context, SafFile file, long length) {
        List<IFile> files = new ArrayList<>();
        files.add(file);
        // The parent folder serves as the target only for progress display; FileUtils.truncate
        // does the work.
        enqueue(context, new Job(CopyServiceMode.TRUNCATE, false, files, file.getParentFile(), length, false));
    }

    /**
     * Free space left in the target after writing requiredSize bytes; null (after an
     * ERROR_GETTING_SPACE broadcast) when the target cannot tell its free space. The id names the
     * caller's selection and plays no part in the answer.
     */
    public static Long getRemainingSpace(int id, long requiredSize, IFile targetFolder, Context context) {
        long usable;
        try {
            // A negative value or an exception both mean the free space is unknown.
            usable = targetFolder.getUsableSpace();
        } catch (Exception e) {
            Log.e(TAG, "getUsableSpace", e);
            usable = -1;
        }
        if (usable < 0) {
            send(context, new Intent(ACTION + "ERROR_GETTING_SPACE"), false);
            return null;
        }
        // For example, 1000 usable bytes and 1200 required give -200, which copy() reports as
        // INSUFFICIENT_SPACE for 200 bytes.
        return usable - requiredSize;
    }

    /**
     * True for a file that a queued or running job reads or writes, and for anything inside such
     * a folder.
     */
    public static boolean isItemBlocked(IFile file) {
        // Paths are compared both as equal files and as the file lying inside a blocked folder.
        if (file == null) return false;
        String path = file.getAbsolutePath();
        // Holding the lock means no job can finish or be queued while the blocked lists are
        // walked.
        synchronized (jobs) {
            for (Job job : jobs) {
                for (IFile item : job.blocked) {
                    if (item.equals(file) || Storages.isInsideOf(item.getAbsolutePath(), path)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static boolean isSyncPending(IFile file) {
        if (file == null) return false;
        // Queued jobs are matched by mirror path, so a cloud file and its mirror answer alike.
        String mirrorPath = getMirrorPath(file);
        synchronized (jobs) {
            for (SynchronizationPair pair : syncPairs) {
                if (pair.isSyncPending(file)) return true;
            }
            for (Job job : jobs) {
                if (job.mirrorPaths.contains(mirrorPath)) return true;
            }
        }
        return false;
    }

    /**
     * True when a queued or running job reads or writes inside the storage.
     */
    public static boolean isInvolved(IStorage storage) {
        String storagePath = storage.getPath();
        synchronized (jobs) {
            for (Job job : jobs) {
                // Copies blocked and adds the target, so a job writing into a storage counts as
                // involved even before any destination has been created.
                List<IFile> files = new ArrayList<>(job.blocked);
                if (job.target != null) files.add(job.target);
                for (IFile file : files) {
                    String path = file.getUri().getPath();
                    // Uses URI paths, matching how the storage path is compared in
                    // Storages.isInsideOf.
                    if (storagePath.equals(path) || Storages.isInsideOf(storagePath, path)) return true;
                }
            }
        }
        return false;
    }

    /**
     * Forgets what the last synchronization of the mirror (or of the cloud file it mirrors)
     * recorded, so the next synchronization starts afresh.
     */
    public static void removeSynchronizationInfo(IFile file) {
        if (file == null) return;
        // The preference key is the mirror path, the same key synchronize() writes.
        getSyncPreferences(AppContext.getContext()).edit().remove(getMirrorPath(file)).apply();
        synchronized (jobs) {
            // Walks backwards so removing by index does not skip the element that slides into the
            // freed slot.
            for (int i = syncPairs.size() - 1; i >= 0; i--) {
                if (syncPairs.get(i).isSyncPending(file)) syncPairs.remove(i);
            }
        }
    }

    /**
     * Stops the running job (what is half written is deleted) and drops the queued ones.
     */
    public static void setOperationCancelled(Context context) {
        // Clearing both pause flags lets any wait loop in askFileExists or mayProceed return at
        // once.
        cancelled = true;
        copyPaused = false;
        syncPaused = false;
        ICloudFile uploading = null;
        synchronized (jobs) {
            // Keeps only the head, which is the running job: the worker still removes it itself,
            // and its remaining items stop at the next cancellation check.
            while (jobs.size() > 1) {
                jobs.removeLast();
            }
            // The upload is read under the lock but cancelled outside it, so cancelUpload does not
            // run while holding the queue lock.
            if (!jobs.isEmpty()) uploading = jobs.getFirst().uploading;
        }
        if (uploading != null) {
            try {
                uploading.cancelUpload();
            } catch (RuntimeException e) {
                Log.e(TAG, "cancelUpload", e);
            }
        }
    }

    /**
     * The progress dialog was sent away: progress goes to the notification from now on.
     */
    public static void setOperationInBackground(Context context) {
        // Switches progress to the notification; an immediate empty notification also promotes the
        // service to the foreground.
        inBackground = true;
        CopyService service = instance;
        if (service != null) {
            service.showNotification(context.getString(R.string.file_transfer_title), "", 0);
        }
    }

    public static void setCopyPaused(boolean paused) {
        copyPaused = paused;
    }

    public static void setCopySkipped(boolean skipped) {
        copySkipped = skipped;
    }

    public static void setCopyOverwrite(boolean overwrite) {
        copyOverwrite = overwrite;
    }

    public static void setSyncPaused(boolean paused) {
        syncPaused = paused;
    }

    public static void setSyncSkipped(boolean skipped) {
        syncSkipped = skipped;
    }

    public static void clearAppSettings(Context context) {
        OptionsFragment.clearAllSettings(context);
    }

    // ---------------------------------------------------------------- service

    @Override
    public void onCreate() {
        super.onCreate();
        // Published so the worker thread can reach the service for notifications and finish().
        instance = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance keeps progress updates silent.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.file_transfer_title), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) manager.createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Starts nothing if a worker already runs or the queue is empty, because startWorker
        // checks both under the lock.
        startWorker(getApplicationContext());
        // The service is not recreated after the process dies, since the queue lives only in
        // memory.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Clears the reference so the worker stops calling a destroyed service.
        instance = null;
        super.onDestroy();
    }

    private void showNotification(String title, String text, int progress) {
        Context context = getApplicationContext();
        Intent cancelIntent = new Intent(context, CopyCancelReceiver.class);
        // The Cancel action goes to CopyCancelReceiver; FLAG_IMMUTABLE is only available from API
        // 23.
        PendingIntent cancel = PendingIntent.getBroadcast(context, 0, cancelIntent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setProgress(100, progress, false)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .addAction(0, context.getString(R.string.cancel), cancel)
                .build();
        try {
            // The first notification promotes the service with the data-sync type required from
            // API 29; later calls just replace it under the same id.
            if (!foreground) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
                } else {
                    startForeground(NOTIFICATION_ID, notification);
                }
                foreground = true;
            } else {
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
            }
        } catch (RuntimeException e) {
            // A refused foreground start or notify is only logged, so the transfer goes on.
            Log.e(TAG, "notification", e);
        }
    }

    private void finish() {
        if (foreground) {
            // Passing true also removes the progress notification.
            stopForeground(true);
            foreground = false;
        }
        stopSelf();
    }

    // ---------------------------------------------------------------- worker

    private static List<IFile> toFiles(List<FileHolder> holders) {
        List<IFile> files = new ArrayList<>();
        for (FileHolder holder : holders) {
            files.add(holder.getFile());
        }
        return files;
    }

    private static String getMirrorPath(IFile file) {
        // Falls back to the file's own path when it has no mirror location.
        IFile mirror = JavaFile.getFileForMirrorOnSDCard(file);
        return (mirror != null ? mirror : file).getAbsolutePath();
    }

    private static SharedPreferences getSyncPreferences(Context context) {
        return context.getSharedPreferences(SYNC_PREFS, Context.MODE_PRIVATE);
    }

    private static void enqueue(Context context, Job job) {
        Context app = context.getApplicationContext();
        synchronized (jobs) {
            // The job joins the queue before the worker starts, so a new worker always finds it.
            jobs.add(job);
        }
        // Worker first: if startService below is refused, the job still runs.
        startWorker(app);
        try {
            app.startService(new Intent(app, CopyService.class));
        } catch (RuntimeException e) {
            // Not allowed from the background: the worker runs without the service.
            Log.w(TAG, "startService", e);
        }
    }

    private static void startWorker(final Context app) {
        synchronized (jobs) {
            // Only one worker runs at a time. Because runJobs clears `worker` under the same lock
            // when it finds the queue empty, a job queued at that moment either is seen by peek or
            // starts a new worker here.
            if (worker == null && !jobs.isEmpty()) {
                worker = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        runJobs(app);
                    }
                }, TAG);
                worker.start();
            }
        }
    }

    private static void runJobs(Context context) {
        while (true) {
            Job job;
            synchronized (jobs) {
                // peek, not poll: the running job stays in the queue for the blocking checks and
                // for cancellation.
                job = jobs.peek();
                if (job == null) {
                    worker = null;
                    // Resets the background mode so the next operation starts with its dialog
                    // again.
                    inBackground = false;
                    CopyService service = instance;
                    if (service != null) service.finish();
                    break;
                }
            }
            cancelled = false;
            // Clears answers left over from an earlier job.
            copyPaused = copySkipped = copyOverwrite = false;
            syncPaused = syncSkipped = false;
            job.startTime = System.currentTimeMillis();
            try {
                switch (job.mode) {
                    case SYNC:
                        synchronize(context, job);
                        break;
                    case TRUNCATE:
                        truncate(context, job);
                        break;
                    default:
                        copy(context, job);
                        break;
                }
            } catch (Exception e) {
                Log.e(TAG, "job failed", e);
                job.failed = true;
            }
            synchronized (jobs) {
                // Removal unblocks the job's files; the synchronization pairs end with the job.
                jobs.remove(job);
                syncPairs.clear();
            }
            if (job.failed && !cancelled) {
                // Toast works only on a looper thread, so toast() posts it to the main thread.
                toast(context, job.mode == CopyServiceMode.SYNC ? R.string.sync_error : R.string.copy_error);
            }
            // Sent after every job, whatever its outcome, so the UI refreshes and closes its
            // progress.
            send(context, new Intent(ACTION + "SUCCESSFUL"), true);
        }
    }

    private static void toast(final Context context, final int resId) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
            }
        });
    }

    private static void send(Context context, Intent intent, boolean sticky) {
        // Restricts the broadcast to this app's own receivers.
        intent.setPackage(context.getPackageName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 local broadcasts are used, so the sticky flag has no effect there.
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } else if (sticky) {
            context.sendStickyBroadcast(intent);
        } else {
            context.sendBroadcast(intent);
        }
    }

    private static void refreshFolder(Context context, IFile folder) {
        if (folder != null) {
            send(context, new Intent(ACTION + "REFRESH_FOLDER").putExtra(EXTRA + "DIALOG_FOLDER", folder), true);
        }
    }

    /**
     * Sends the progress to the dialog or, in the background, to the notification; the dialog
     * only appears once the job runs long enough to be worth it.
     */
    private static void progress(Context context, Job job, IFile file, IFile folder, boolean force) {
        long now = System.currentTimeMillis();
        // For example, with the last update at 1000 ms, a call at 1300 is dropped and one at 1500
        // goes out; forced calls always pass.
        if (!force && now - job.lastUpdate < PROGRESS_INTERVAL) return;
        job.lastUpdate = now;
        TransferDialogInfo info;
        try {
            info = new TransferDialogInfo(job.result, job.bytesCount, job.startTime, NOTIFICATION_ID,
                    job.filesNumber, file, folder, job.current, job.mode);
        } catch (RuntimeException e) {
            // If the progress info cannot be built, this update is skipped rather than failing the
            // transfer.
            return;
        }
        String title = job.move ? context.getString(R.string.moving) : info.getTitle(context);
        if (inBackground) {
            CopyService service = instance;
            if (service != null) service.showNotification(title, info.getMessage(context), info.getProgress());
        } else if (job.dialogShown || force || (info.isTimeEnoughToMeasureSpeed() && info.isDownloadLongEnoughToShowProgress())) {
            job.dialogShown = true;
            send(context, new Intent(ACTION + "UPDATE_PROGRESS")
                    .putExtra(EXTRA + "DIALOG_PROGRESS_TITLE", title)
                    .putExtra(EXTRA + "DIALOG_PROGRESS_MESSAGE", info.getMessage(context))
                    .putExtra(EXTRA + "DIALOG_PROGRESS_VALUE", info.getProgress()), false);
        }
    }

    private static void count(IFile file, Job job) {
        // A null from isDirectory counts as a file. For example, a folder holding files of 10 and
        // 20 bytes adds 2 to filesNumber and 30 to bytesCount.
        if (Boolean.TRUE.equals(file.isDirectory())) {
            IFile[] children = file.listFiles();
            if (children != null) {
                for (IFile child : children) {
                    if (child != null) count(child, job);
                }
            }
        } else {
            job.filesNumber++;
            // Negative lengths are counted as 0.
            job.bytesCount += Math.max(0, file.length());
        }
    }

    // ---------------------------------------------------------------- copy and move

    private static void copy(Context context, Job job) {
        IFile target = job.target;
        // An unwritable target ends the whole job before anything is counted.
        if (!target.canWrite()) {
            send(context, new Intent(ACTION + "READ_ONLY"), false);
            return;
        }
        List<IFile> sources = new ArrayList<>();
        // Stays true only for a move where the target and every accepted source are JavaFile; then
        // the space check is skipped.
        boolean renameOnly = job.move && target instanceof JavaFile;
        for (IFile source : job.sources) {
            // Storages that are open are left out with a STORAGE_MOUNTED notice. When moving,
            // read-only items are left out with COPY_IMPOSSIBLE; the others are kept.
            if (Storages.isFileOpenStorage(source.getUri())) {
                send(context, new Intent(ACTION + "STORAGE_MOUNTED"), false);
            } else if (job.move && source.isReadOnly()) {
                send(context, new Intent(ACTION + "COPY_IMPOSSIBLE"), false);
            } else {
                sources.add(source);
                count(source, job);
                renameOnly &= source instanceof JavaFile;
            }
        }
        if (sources.isEmpty()) return;
        if (!renameOnly) {
            // The job's hash code only fills the unused id argument.
            Long remaining = getRemainingSpace(job.hashCode(), job.bytesCount, target, context);
            // null means an ERROR_GETTING_SPACE broadcast has already gone out.
            if (remaining == null) return;
            if (remaining < 0) {
                send(context, new Intent(ACTION + "INSUFFICIENT_SPACE").putExtra(EXTRA + "DIALOG_MESSAGE",
                        context.getString(R.string.notif_no_space, FileUtils.formatSize(context, -remaining))), false);
                return;
            }
        }
        Set<IFile> sourceFolders = new HashSet<>();
        for (IFile source : sources) {
            if (cancelled) break;
            // job.name is set only by saveAs, which has one source; every other job keeps each
            // source's name.
            copyItem(context, job, source, target, job.name != null ? job.name : source.getName());
            // After a move, the source folders are refreshed too, since items left them.
            if (job.move && source.getParentFile() != null) sourceFolders.add(source.getParentFile());
        }
        refreshFolder(context, target);
        for (IFile folder : sourceFolders) {
            refreshFolder(context, folder);
        }
    }

    /**
     * Asks the user through FileExistsDialog and waits for the answer. From API 33 the question
     * cannot wait for a backgrounded app (local broadcasts are not sticky), so a copy is made.
     */
    private static int askFileExists(Context context, IFile existing, boolean isTheSame) {
        // From API 33 there is no sticky question to find after the app returns, so a backgrounded
        // job skips an item copied onto itself and otherwise keeps both.
        if (inBackground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return isTheSame ? CHOICE_SKIP : CHOICE_COPY;
        }
        copySkipped = false;
        copyOverwrite = false;
        // The worker parks until the dialog clears copyPaused through setCopyPaused or the job is
        // cancelled; the dialog sets skip or overwrite before releasing it.
        copyPaused = true;
        send(context, new Intent(ACTION + "FILE_EXISTS")
                .putExtra(EXTRA + "DIALOG_FILE", existing)
                .putExtra(EXTRA + "IS_THE_SAME", isTheSame), true);
        while (copyPaused && !cancelled) {
            sleep();
        }
        // If neither skip nor overwrite was set, the answer is a copy under a new name.
        int choice = copySkipped ? CHOICE_SKIP : copyOverwrite ? CHOICE_OVERWRITE : CHOICE_COPY;
        copySkipped = false;
        copyOverwrite = false;
        return choice;
    }

    private static void sleep() {
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the wait loops keep polling regardless.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Copies (or moves) one file or folder into the folder under the name. Returns true when it arrived.
     */
    private static boolean copyItem(Context context, Job job, IFile source, IFile folder, String name) {
        if (cancelled) return false;
        boolean isDirectory = Boolean.TRUE.equals(source.isDirectory());
        // Sources decide the kind: a folder's destination is built as a directory, anything else
        // as a file.
        IFile dest = isDirectory ? FileFactory.getDirectory(folder, name) : FileFactory.getFile(folder, name);
        boolean merge = false;
        if (dest.exists()) {
            // isTheSame is true when pasting onto the item itself, for example into its own
            // folder.
            int choice = askFileExists(context, dest, dest.equals(source));
            if (cancelled) return false;
            if (choice == CHOICE_SKIP) {
                job.result.incrementSkipped();
                return false;
            } else if (choice == CHOICE_OVERWRITE) {
                if (isDirectory) {
                    // Overwriting a folder merges into it: the existing folder is kept and its
                    // children are asked about one by one.
                    merge = true;
                } else if (dest.getAttributesMap() != null && dest.isReadOnly()) {
                    send(context, new Intent(ACTION + "COPY_IMPOSSIBLE"), false);
                    return false;
                }
            } else {
                // Any other answer keeps both, writing to a unique copy name in the same folder.
                dest = FileUtils.createUniqueCopyName(context, folder, dest, false);
                if (dest == null) {
                    job.failed = true;
                    return false;
                }
            }
        }

        synchronized (jobs) {
            // The destination stays blocked until the job leaves the queue.
            job.blocked.add(dest);
        }
        // Read before the rename is attempted, while the source is still at its old path; folders,
        // merges and non-local sources count 0 here.
        long movedLength = job.move && !merge && source instanceof JavaFile && !isDirectory ? Math.max(0, source.length()) : 0;
        // Rename is tried only for local-to-local moves into a free name; if it fails, the code
        // falls through to copying and then deleting.
        if (job.move && !merge && source instanceof JavaFile && dest instanceof JavaFile && !dest.exists() && source.renameTo(dest)) {
            job.result.increment(1, movedLength);
            fileProcessed(context, folder, dest.getName(), isDirectory);
            return true;
        }

        boolean ok;
        if (isDirectory) {
            IFile dir = dest;
            if (!merge) {
                dir = dest.mkdir();
                // Parsed as (mkdirs() or exists()) ? dest : null: if mkdir returns no folder, a
                // successful mkdirs or an existing folder still lets the copy go on.
                if (dir == null) dir = dest.mkdirs() || dest.exists() ? dest : null;
            }
            if (dir == null) {
                job.failed = true;
                return false;
            }
            ok = true;
            IFile[] children = source.listFiles();
            if (children != null) {
                for (IFile child : children) {
                    // One child failing leaves ok false, so a moved folder keeps its source even
                    // though the children that did arrive were deleted individually.
                    if (child != null) ok &= copyItem(context, job, child, dir, child.getName());
                }
            }
            // A merged folder already existed, so only a new folder is reported, and only after
            // its children.
            if (!merge) fileProcessed(context, folder, dest.getName(), true);
        } else {
            ok = copyFile(context, job, source, dest, folder);
            if (ok) fileProcessed(context, folder, dest.getName(), false);
        }
        // A source is deleted only after its copy arrived and the job was not cancelled; a failed
        // delete is only logged.
        if (ok && job.move && !cancelled && !source.delete()) {
            Log.w(TAG, "source not deleted: " + source.getAbsolutePath());
        }
        return ok;
    }

    private static void fileProcessed(Context context, IFile folder, String name, boolean isDirectory) {
        // Builds the arrived item as a file object for the FILE_PROCESSED broadcast.
        IFile file = FileFactory.instance(folder, name, isDirectory);
        send(context, new Intent(ACTION + "FILE_PROCESSED")
                .putExtra(EXTRA + "DIALOG_FOLDER", folder)
                .putExtra(EXTRA + "DIALOG_FILE", file), false);
    }

    /**
     * Streams one file. Clouds take an upload; everything else is written to "name.suffix" beside
     * the destination and renamed when complete, so an interrupted copy is recognisable.
     */
    private static boolean copyFile(final Context context, final Job job, final IFile source, IFile dest, final IFile folder) {
        job.current = 0;
        progress(context, job, source, folder, false);
        if (dest instanceof ICloudFile) {
            ICloudFile cloudFile = (ICloudFile) dest;
            // Published so a cancel from another thread can stop the upload.
            job.uploading = cloudFile;
            boolean ok = cloudFile.upload(source, new IProgressListener() {
                @Override
                public void onProgress(long total, long done) {
                    job.current = done;
                    progress(context, job, source, folder, false);
                }
            }, context.getContentResolver());
            job.uploading = null;
            if (ok && !cancelled) {
                // A cloud upload counts the source length, while streamed copies count the bytes
                // actually read.
                job.result.increment(1, Math.max(0, source.length()));
                job.current = 0;
                return true;
            }
            // A cancelled upload is not counted as a failure.
            job.failed |= !cancelled;
            return false;
        }

        String suffix = context.getString(R.string.protection_suffix_copy);
        // "name.suffix" is the shape that CopyHelper.removeByName strips to match a clipped item.
        IFile temp = FileFactory.getFile(folder, dest.getName() + "." + suffix);
        InputStream in = null;
        OutputStream out = null;
        boolean ok = false;
        try {
            if (temp instanceof SafFile && !temp.exists()) {
                // On SAF the temporary file is created first; if creation returns null, out stays
                // null and the copy is treated as failed.
                temp = temp.createNewFile();
            }
            in = source.getInputStream(context.getContentResolver());
            out = temp == null ? null : temp.getOutputStream(context.getContentResolver());
            if (in != null && out != null) {
                byte[] buffer = new byte[BUFFER_SIZE];
                int read;
                // read returns -1 at the end of the stream. The cancelled check runs once per
                // buffer, and ok is false if the loop stopped for a cancellation.
                while (!cancelled && (read = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, read);
                    job.current += read;
                    progress(context, job, source, folder, false);
                }
                ok = !cancelled;
            }
        } catch (Exception e) {
            Log.e(TAG, "copy " + source.getAbsolutePath(), e);
        } finally {
            close(in);
            close(out);
        }
        if (ok) {
            // Overwriting: the existing file is deleted so the rename can take its name.
            if (dest.exists()) dest.delete();
            ok = temp.renameTo(dest);
            // Only local files get the source's modification time.
            if (ok && dest instanceof JavaFile) dest.setLastModified(source.lastModified());
        }
        if (!ok) {
            // The partial temporary file is removed, so nothing half written stays behind.
            if (temp != null && temp.exists()) temp.delete();
            job.failed |= !cancelled;
            return false;
        }
        // For example, a 300000-byte file counts as one file with 300000 bytes after two buffer
        // reads.
        job.result.increment(1, job.current);
        job.current = 0;
        return true;
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                Log.e(TAG, "close", e);
            }
        }
    }

    // ---------------------------------------------------------------- synchronization

    /**
     * For each storage file, compares the mirror and the cloud copy with what the last
     * synchronization recorded: a changed mirror goes up, a changed cloud copy comes down, and
     * when both changed the cloud copy is kept under a conflict name before the mirror goes up. A
     * synchronized mirror whose cloud copy is gone is left to the user (RESTORE_FOLDER).
     */
    private static void synchronize(Context context, Job job) {
        // Entries map the mirror path to "mirrorTime:cloudTime" as recorded after the last
        // successful transfer.
        SharedPreferences prefs = getSyncPreferences(context);
        for (IFile file : job.sources) {
            if (cancelled) break;
            IFile mirror;
            IFile cloud;
            // Either side may be given; the other is derived. Items without a mirror, or without a
            // connected cloud counterpart, are skipped.
            if (file instanceof ICloudFile || file instanceof ShareFile) {
                cloud = file;
                mirror = JavaFile.getFileForMirrorOnSDCard(file);
            } else {
                mirror = file;
                cloud = Clouds.getFileToCopyMirrorOnCloud(file);
            }
            if (mirror == null || !(cloud instanceof ICloudFile) || !((ICloudFile) cloud).getCloud().getInstance().isConnected()) {
                continue;
            }
            // Reloads the cloud file so exists and lastModified reflect the cloud's current state.
            cloud = cloud.loadFileMetadataIfExists();
            String key = mirror.getAbsolutePath();
            String saved = prefs.getString(key, null);
            long savedMirror = -1;
            long savedCloud = -1;
            if (saved != null && saved.contains(":")) {
                // For example, "100:200" gives savedMirror 100 and savedCloud 200. Without a
                // record both stay -1.
                savedMirror = Long.parseLong(saved.substring(0, saved.indexOf(':')));
                savedCloud = Long.parseLong(saved.substring(saved.indexOf(':') + 1));
            }
            boolean mirrorExists = mirror.exists();
            boolean cloudExists = cloud.exists();
            if (saved != null && mirrorExists && !cloudExists // removed there while the cloud answers: RestoreFolderDialog asks
                    && ((ICloudFile) cloud).getCloud().getInstance().getRoot().getUsableSpace() >= 0) {
                removeSynchronizationInfo(mirror);
                send(context, new Intent(ACTION + "RESTORE_FOLDER").putExtra(EXTRA + "DIALOG_FILE", mirror), false);
                continue;
            }
            // With no record, an existing mirror counts as changed, so a first synchronization
            // with both sides present uploads the mirror. With record "100:200", a mirror now at
            // 150 and a cloud still at 200, only the mirror changed and it goes up.
            boolean mirrorChanged = mirrorExists && (saved == null || mirror.lastModified() != savedMirror);
            // With no record, the cloud counts as changed only if there is no mirror, so the first
            // synchronization downloads only into an empty mirror location.
            boolean cloudChanged = cloudExists && (saved == null ? !mirrorExists : cloud.lastModified() != savedCloud);
            if (!mirrorChanged && !cloudChanged) continue;
            if (!mirrorChanged && Storages.isIncompleteStorage(cloud)) {
                continue; // an empty or incomplete storage does not replace its mirror: its tap offers the mirror
            }

            // The changed side is the origin. When both changed, the mirror wins and the cloud
            // copy is renamed below.
            SynchronizationPair pair = mirrorChanged ? new SynchronizationPair(mirror, cloud) : new SynchronizationPair(cloud, mirror);
            synchronized (jobs) {
                syncPairs.add(pair);
                // The pair and both files are visible to isSyncPending and isItemBlocked until the
                // job ends.
                job.blocked.add(mirror);
                job.blocked.add(cloud);
            }
            // Only files recognised as storages by their extension are checked for a busy status.
            if (Storages.isStorageByExtension(mirror) && !mayProceed(context, mirror, cloud, mirrorChanged)) {
                continue;
            }
            job.filesNumber = 1;
            // Progress totals cover only the current pair.
            job.bytesCount = Math.max(0, pair.getOrigin().length());
            boolean ok;
            if (pair.isSyncToCloud()) {
                if (cloudChanged) {
                    // The conflict name is placed in the cloud folder. If it cannot be made or the
                    // rename fails, this item is abandoned as failed.
                    IFile conflict = FileUtils.createUniqueCopyName(context, cloud.getParentFile(), cloud, true);
                    if (conflict == null || !cloud.renameTo(conflict)) {
                        job.failed = true;
                        continue;
                    }
                    // After the rename, the upload goes to a fresh destination under the mirror's
                    // path.
                    cloud = Clouds.getFileToCopyMirrorOnCloud(mirror);
                }
                ok = copyFile(context, job, mirror, cloud, cloud.getParentFile());
            } else {
                // The mirror's parent folders are created first; the result is not checked, and
                // copyFile fails if they are missing.
                mirror.getParentFile().mkdirs();
                ok = copyFile(context, job, cloud, mirror, mirror.getParentFile());
            }
            if (ok) {
                // Records the cloud time after the transfer, so the next synchronization compares
                // against both new times and finds nothing changed.
                IFile updatedCloud = cloud.loadFileMetadataIfExists();
                prefs.edit().putString(key, mirror.lastModified() + ":" + updatedCloud.lastModified()).apply();
                send(context, new Intent(ACTION + "SET_SYNC_ICON").putExtra("org.openintents.extra.FILE", updatedCloud), false);
                refreshFolder(context, pair.getTarget().getParentFile());
            }
        }
        // Also runs when the loop stopped for a cancellation; only an exception skips it.
        if (job.clearAppSettings) {
            clearAppSettings(context);
        }
    }

    /**
     * A storage that another device or app marks busy is only synchronized after the user says
     * so in BusyLocalDialog / BusyCloudDialog; false when the user skips it.
     */
    private static boolean mayProceed(Context context, IFile mirror, IFile cloud, boolean toCloud) {
        StorageStatus status = getStatus(context, mirror);
        String action = "SYNC_PAUSED_LOCAL";
        IFile busyFile = mirror;
        // The cloud copy is checked only when the mirror is not busy, the direction is upload and
        // the cloud file exists.
        if ((status == null || !status.isBusy()) && toCloud && cloud.exists()) {
            status = getStatus(context, cloud);
            action = "SYNC_PAUSED_CLOUD";
            busyFile = cloud;
        }
        if (status == null || !status.isBusy()) return true;
        syncSkipped = false;
        // Waits until the dialog clears syncPaused through setSyncPaused or the job is cancelled;
        // setSyncSkipped decides whether the item is left out.
        syncPaused = true;
        send(context, new Intent(ACTION + action)
                .putExtra(EXTRA + "DIALOG_FILE", busyFile)
                .putExtra(EXTRA + "STORAGE_STATUS", status), false);
        while (syncPaused && !cancelled) {
            sleep();
        }
        boolean skip = syncSkipped;
        syncSkipped = false;
        return !skip && !cancelled;
    }

    private static StorageStatus getStatus(Context context, IFile file) {
        if (!file.exists()) return null;
        try {
            IStorage storage = new Storage(file, context);
            try {
                return storage.getStatus();
            } finally {
                // The channel is closed even if reading the status throws.
                storage.closeChannel();
            }
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            Log.e(TAG, "status of " + file.getAbsolutePath(), e);
            return null;
        }
    }

    // ---------------------------------------------------------------- truncation

    private static void truncate(Context context, Job job) {
        IFile file = job.sources.get(0);
        job.filesNumber = 1;
        job.bytesCount = job.length;
        // One forced update shows the operation at once, since truncation reports no progress of
        // its own.
        progress(context, job, file, job.target, true);
        if (!FileUtils.truncate(file, job.length)) {
            job.failed = true;
        }
    }
}
