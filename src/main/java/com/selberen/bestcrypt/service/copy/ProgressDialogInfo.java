/*
 * Builds the text, percentage and timing checks for a file-transfer progress dialog from a
 * FileCopyResult, a total file count and the time elapsed since the transfer started. The
 * constructor fixes elapsed time and a file-count percentage at creation, so callers make a new
 * instance to refresh them; setResult swaps the tally without recomputing progress. The display
 * strings are static, loaded from resources by each non-Parcel constructor and shared by every
 * instance. getMessage joins the progress, time and current-file lines, which subclasses may
 * override.
 */
package com.selberen.bestcrypt.service.copy;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.selberen.bestcrypt.AppContext;
import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.cloud.Clouds;
import com.selberen.bestcrypt.file.IFile;

public class ProgressDialogInfo implements Parcelable {
	
	private static String file_transfer_title;
	private static String moving;
	private static String dialog_current_file; 
	private static String dialog_estimated_time;
	private static String dialog_estimating;
	private static String time_string;
	
	public static final Parcelable.Creator<ProgressDialogInfo> CREATOR = new Parcelable.Creator<ProgressDialogInfo>() {
		@Override
	    public ProgressDialogInfo createFromParcel(Parcel in) {
	     return new ProgressDialogInfo(in);
	    }

		@Override
	    public ProgressDialogInfo[] newArray(int size) {
	    	return new ProgressDialogInfo[size];
	    }
	};
	
	/**
	 * Remaining-time threshold, in seconds, above which isDownloadLongEnoughToShowProgress reports
	 * true.
	 */
	public static final int THRESHOLD_TIME_TO_SHOW_PROGRESS = 2; //seconds
	private static final int SPEED_MEASURE_INTERVAL_LOCAL = 1;//seconds
	/**
	 * Seconds to wait before measuring speed when a cloud is on one side and the two sides differ;
	 * otherwise the local interval applies.
	 */
	private static final int SPEED_MEASURE_INTERVAL_CLOUD = 2;
	
	protected FileCopyResult result;
	protected int notId;
	protected IFile sourceFile;
	protected int progress;
	protected int filesNumber;
	protected IFile toFolder;
	protected long bytesCount;
	/**
	 * Milliseconds elapsed since the start time given to the main constructor.
	 */
	protected long deltaTime;
	protected long speedMeasureInterval;
	
	public ProgressDialogInfo(FileCopyResult result, long bytesCount, long startTime, int notificationId, 
								int filesNumber, IFile sourceFile, IFile toFolder) {
		this.result = result;
		this.bytesCount = bytesCount;
		this.notId = notificationId;
		this.sourceFile = sourceFile;
		this.toFolder = toFolder;
		this.filesNumber = filesNumber;
		deltaTime = System.currentTimeMillis() - startTime;
		// Share of files done, computed in double and truncated: 3 of 8 gives 37.
		progress = (int)(100 * (double)result.filesProcessed / (double)filesNumber); 
		String sourceQuery = sourceFile.getUri().getEncodedQuery();
		String targetQuery = toFolder.getUri().getEncodedQuery();
		// The cloud interval applies only if either URI query marks a cloud and the two queries
		// differ; the same query on both sides uses the local interval.
		if ((Clouds.isCloudNature(sourceQuery) || Clouds.isCloudNature(targetQuery))
				&& !sourceQuery.equals(targetQuery) /*copy between different clouds*/) {
			speedMeasureInterval = SPEED_MEASURE_INTERVAL_CLOUD;
		} else {
			speedMeasureInterval = SPEED_MEASURE_INTERVAL_LOCAL;
		}
		initStrings(AppContext.getContext());
	}

	private void initStrings(Context context){
		moving = context.getString(R.string.moving);
		dialog_current_file = context.getString(R.string.dialog_current_file);
		dialog_estimated_time = context.getString(R.string.dialog_estimated_time);
		dialog_estimating = context.getString(R.string.dialog_estimating);
		file_transfer_title = context.getString(R.string.file_transfer_title);
		time_string = dialog_estimated_time + " " + dialog_estimating;
	}
	
	//special constructor for handling empty results
	private ProgressDialogInfo(int notificationId, int filesNumber, IFile sourceFile, IFile toFolder) {
		result = FileCopyResult.getInitialResult();
		this.notId = notificationId;
		this.sourceFile = sourceFile;
		this.filesNumber = filesNumber;
		this.toFolder = toFolder;
		progress = 0;
		Context context = AppContext.getContext();
		file_transfer_title = context.getString(R.string.file_transfer_title);
		moving = context.getString(R.string.moving);
		dialog_current_file = context.getString(R.string.dialog_current_file);
		dialog_estimated_time = context.getString(R.string.dialog_estimated_time);
		dialog_estimating = context.getString(R.string.dialog_estimating);
		time_string = dialog_estimated_time + " " + dialog_estimating;		
	}
	
	public void setResult(FileCopyResult result) {
		this.result = result;
	}
	
	/**
	 * Projects remaining time from the file rate: 10 files in 5000 ms gives 2 files per second,
	 * and with 20 files in all the 10 left take 5 seconds, above the threshold of 2.
	 */
	public boolean isDownloadLongEnoughToShowProgress() {
		double speed = (double) result.filesProcessed * 1000 / (double) deltaTime; //files per sec
		int leftTime = (int) ((filesNumber - result.filesProcessed) / speed);
		return leftTime > THRESHOLD_TIME_TO_SHOW_PROGRESS;
	}
	
	public String getTitle(Context context) {		
		return moving;
	}
	
	public String getDialogTitle(){
		return file_transfer_title;
	}
	
	public int getNotificationId() {
		return notId;
	}
	
	public IFile getSourceFile() {
		return sourceFile;
	}
	
	public int getFilesNumber() {
		return filesNumber;
	}
	
	public int getProgress() {
		return progress;
	}
	
	public String getMessage(Context context) {
		return getProgressString(context) + "\n" + getTimeString(context) + "\n" + getCurrentFileName();
	}
	
	/**
	 * Counts from one and shows the file now in progress, so 2 processed out of 5 reads 3/5.
	 */
	public String getProgressString(Context context) {
		return dialog_current_file 
				+ " " + (result.filesProcessed+1) + "/" + filesNumber 
				+ " [" + progress + "/100]";
	}
	
	public String getTimeString(Context context) {		
		return time_string;
	}
	
	public String getCurrentFileName() {
		return sourceFile.getName();
	}
	
	/**
	 * deltaTime is in milliseconds and the interval in seconds, hence the factor of 1000.
	 */
	public boolean isTimeEnoughToMeasureSpeed(){
		return deltaTime > speedMeasureInterval * 1000;
	}
	
	public IFile getTargetFolder(){
		return toFolder;
	}
	
	public boolean isSync(){
		return false;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Reads fields in the exact order writeToParcel writes them; the static strings and
	 * speedMeasureInterval are not restored here.
	 */
	public ProgressDialogInfo(Parcel in) {
		notId = in.readInt();
		sourceFile = in.readParcelable(IFile.class.getClassLoader());
		toFolder = in.readParcelable(IFile.class.getClassLoader());
		result = in.readParcelable(FileCopyResult.class.getClassLoader());
		filesNumber = in.readInt();
		progress = in.readInt();
		bytesCount = in.readLong();
		deltaTime = in.readLong();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(notId);
		dest.writeParcelable(sourceFile, flags);
		dest.writeParcelable(toFolder, flags);
		dest.writeParcelable(result, flags);
		dest.writeInt(filesNumber);
		dest.writeInt(progress);
		dest.writeLong(bytesCount);
		dest.writeLong(deltaTime);
	}

	public static ProgressDialogInfo getEmptyInfo(int notificationId, int filesNumber, IFile sourceFile, IFile toFolder) {
		return new ProgressDialogInfo(notificationId, filesNumber, sourceFile, toFolder);
	}	
}
