/*
 * Extends the progress dialog info with byte-based progress, a projected remaining time and titles
 * chosen by the CopyServiceMode. Byte progress counts result.bytesLoaded plus an extra total, and
 * init recomputes speed, remaining seconds and percentage whenever the constructor or
 * setResult(result, total) supplies new values. Its own static strings hide the superclass ones of
 * the same names and are loaded after the superclass constructor has run.
 */
package com.selberen.bestcrypt.service.copy;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.selberen.bestcrypt.AppContext;
import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.cloud.Clouds;
import com.selberen.bestcrypt.file.ICloudFile;
import com.selberen.bestcrypt.file.IFile;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TransferDialogInfo extends ProgressDialogInfo {
	
	private static String file_transfer_title;
	private static String copying;
	private static String truncating;
	private static String truncate_archive;
	private static String sync_to_cloud;
	private static String sync_to_device;
	private static String dialog_current_file; 
	private static String dialog_estimated_time;
	
	/**
	 * Shown when the projected time reaches a full day or more.
	 */
	private static final String DOWNLOAD_TIME_TOO_BIG = "23:59:59";
	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("HH:mm:ss");
	private static final int MAX_DOWNLOAD_TIME = 86400;
	
	private int downloadTime;
	private CopyServiceMode mode;
	private long total;
	
	public TransferDialogInfo(FileCopyResult result, long bytesCount, long startTime, int notificationId, 
			int filesNumber, IFile sourceFile, IFile toFolder, long total, CopyServiceMode mode) {
		super(result, bytesCount, startTime, notificationId, filesNumber, sourceFile, toFolder);
		this.total = total;
		this.mode = mode;
		init();
		initStrings(AppContext.getContext());
	}
	
	private void initStrings(Context context){
		dialog_current_file = context.getString(R.string.dialog_current_file);
		dialog_estimated_time = context.getString(R.string.dialog_estimated_time);
		sync_to_device = context.getString(R.string.sync_to_device);
		sync_to_cloud = context.getString(R.string.sync_to_cloud);
		copying = context.getString(R.string.copying);
		file_transfer_title = context.getString(R.string.file_transfer_title);
		truncate_archive = context.getString(R.string.truncate_archive);
		truncating = context.getString(R.string.truncating);
	}

	/**
	 * Runs only with a known byte count and elapsed time; otherwise progress keeps the file-count
	 * value and downloadTime stays zero. Example: 2,000,000 bytes done in 4000 ms gives 500,000
	 * bytes per second; with 10,000,000 bytes in all, 8,000,000 remain, so 16 seconds, and
	 * progress is 20.
	 */
	private void init(){
		if (bytesCount > 0 && deltaTime > 0){
			// Dividing by 1024 and multiplying back cancels out, leaving bytes times 1000 over
			// milliseconds.
			double speed = (double) (result.bytesLoaded + total) * 1000 / ((double) deltaTime * 1024) * 1024; //bytes per sec
			downloadTime = (int) ((bytesCount-(result.bytesLoaded + total)) / speed);
			progress = (int) ((result.bytesLoaded + total) * 100 / bytesCount);
		}
	}
	
	
	/**
	 * Unlike init, this uses bytesLoaded alone, without total.
	 */
	public boolean isDownloadLongEnoughToShowProgress() {
		double speed = (double) result.bytesLoaded * 1000 / ((double) deltaTime * 1024) * 1024; //bytes per sec
		int leftTime = (int) ((bytesCount-result.bytesLoaded) / speed);
		return leftTime > THRESHOLD_TIME_TO_SHOW_PROGRESS;
	}
	
	public void setResult(FileCopyResult result, long total){
		super.setResult(result);
		this.total = total;
		init();
	}
	
	@Override
	public boolean isSync() {
		return CopyServiceMode.SYNC.equals(mode);
	}

	@Override
	public String getTitle(Context context) {
		switch (mode) {
		case SYNC:
			Clouds cloud = sourceFile instanceof ICloudFile ? ((ICloudFile)sourceFile).getCloud() : null;
			// A source inside its own cloud means data flows down to the device; anything else is
			// shown as syncing to the cloud.
			return cloud != null && cloud.isInside(sourceFile.getUri()) ? sync_to_device : sync_to_cloud;
		case TRUNCATE:
			return truncating;
		default:
			return copying;
		}
	}
		
	@Override
	public String getDialogTitle(){
		switch (mode) {
		case TRUNCATE:
			return truncate_archive;
		default:
			return file_transfer_title;
		}
	}
	
	@Override
	public String getProgressString(Context context) {
		return  dialog_current_file + " "
				+ (result.filesProcessed+1) + "/" + filesNumber 
				+ " [" + progress + "%]";
	}
	
	@Override
	public String getTimeString(Context context) {		
		return dialog_estimated_time + " " + getFormattedTimeInterval();
	}
	
	@Override
	public String getCurrentFileName() {
		return sourceFile.getName();
	}
	
	/**
	 * Zeroes the hour, minute and second of today's calendar, adds the remaining seconds and
	 * formats the clock time: 3725 seconds reads 01:02:05. The int product stays in range because
	 * downloadTime is below 86400 here.
	 */
	private String getFormattedTimeInterval() {
		if (downloadTime < MAX_DOWNLOAD_TIME) {
			Calendar calendar = Calendar.getInstance();
	        calendar.set(Calendar.HOUR_OF_DAY, 0);
	        calendar.set(Calendar.MINUTE, 0);
	        calendar.set(Calendar.SECOND, 0);
	        calendar.setTimeInMillis(calendar.getTimeInMillis() + (downloadTime * 1000));
	        return DATE_FORMAT.format(calendar.getTime());
		}
		return DOWNLOAD_TIME_TOO_BIG;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	public static final Parcelable.Creator<TransferDialogInfo> CREATOR = new Parcelable.Creator<TransferDialogInfo>() {
		@Override
	    public TransferDialogInfo createFromParcel(Parcel in) {
	     return new TransferDialogInfo(in);
	    }

		@Override
	    public TransferDialogInfo[] newArray(int size) {
	    	return new TransferDialogInfo[size];
	    }
	};

	public TransferDialogInfo(Parcel in) {
		super(in);
		downloadTime = in.readInt();
		// Mode travels as its ordinal, so reader and writer need the same constant order.
		mode = CopyServiceMode.values()[in.readInt()];
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(downloadTime);
		dest.writeInt(mode.ordinal());
	}	
}
