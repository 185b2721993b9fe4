/*
 * Warns that a storage file is larger than the sync size limit and offers three actions: raise the
 * limit and sync it, view it, or move it out to external storage. The static show method puts the
 * file into the arguments, onCreate reads it back, and the button handlers act through the
 * attached FileManagerActivity held in fma. That reference is set on attach and cleared on detach.
 */
package com.selberen.bestcrypt.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.activity.filemanager.FileManagerActivity;
import com.selberen.bestcrypt.cloud.Clouds;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.content.ContentFile;
import com.selberen.bestcrypt.file.local.JavaFile;
import com.selberen.bestcrypt.fragment.OptionsFragment;
import com.selberen.bestcrypt.ottobus.message.ResolveIntentMessage;
import com.selberen.bestcrypt.service.copy.CopyService;
import com.selberen.bestcrypt.util.FileUtils;
import com.selberen.bestcrypt.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SizeExceedDialog extends DarkTitleDialogFragment {

	private IFile storageFile;
	private FileManagerActivity fma;
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			fma = (FileManagerActivity) context;
		} catch (ClassCastException cce) {
			// nothing
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Before Android M the framework calls only this Activity overload, so the host is cast
		// here; from M on the Context overload above does it. A host that is not a
		// FileManagerActivity leaves fma null.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			try {
				fma = (FileManagerActivity) activity;
			} catch (ClassCastException cce) {
				// nothing
			}
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		fma = null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		storageFile = getArguments().getParcelable("org.openintents.extra.DIALOG_FILE");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Requests that the soft keyboard be shown for this dialog's window.
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		FrameLayout dialogFocusHolder = (FrameLayout) LayoutInflater.from(getActivity()).inflate(R.layout.dialog_focus_holder, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(fma);
		builder.setTitle(R.string.dialog_title_attention)
			.setView(dialogFocusHolder)
			.setIcon(R.drawable.ic_action_warning)
			.setMessage(getString(R.string.sync_size_exceed, Clouds.getFileToCopyMirrorOnCloud(storageFile).getAbsolutePath(), storageFile.length() / IFile.MEGABYTE))
			.setNeutralButton(R.string.enlarge_and_sync, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The new limit is one unit above the truncated size so the file fits under
					// it: a length of 2.5 units gives 2, and the limit becomes 3. The file is then
					// passed alone to synchronizeStorageFiles.
					OptionsFragment.setSynchronizedSizeInMB(fma, (int) (storageFile.length() / IFile.MEGABYTE) + 1);
					List<IFile> files = new ArrayList<IFile>();
					files.add(storageFile);
					fma.synchronizeStorageFiles(files, false);
				}
			})
			.setNegativeButton(R.string.view, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Wraps the file's URI as a ContentFile and hands it to the activity as a
					// successful intent-resolution result.
					fma.onResolveIntentTaskResult(new ResolveIntentMessage(new ContentFile(storageFile.getUri(), fma.getContentResolver()), Activity.RESULT_OK));
				}
			})
			.setPositiveButton(R.string.btn_move, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Moves the underlying local file to the top of external storage, keeping its
					// name; the file is cast to JavaFile to reach its metadata file.
					boolean moveSuccessful = FileUtils.move(((JavaFile) storageFile).getMetaData(), new File(Environment.getExternalStorageDirectory(), storageFile.getName()));
					if (moveSuccessful) {
						// Only a successful move drops the sync info; the toast reports either
						// outcome.
						CopyService.removeSynchronizationInfo(storageFile); // remove synced info, because file was moved to another path
					}
					Toast.makeText(fma, (moveSuccessful) ? R.string.move_success : R.string.move_failure, Toast.LENGTH_LONG).show();
				}
			});
		AlertDialog dialog = builder.create();
		// Replaces the warning icon set on the builder with the container icon.
		dialog.setIcon(Utils.getContainerIcon(fma));
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface dialog) {
				Window window = ((AlertDialog) dialog).getWindow();
				if (window != null) {
					View decorView = window.getDecorView();
					final View focusHolder = (View) decorView.findViewById(R.id.focus_holder);
					focusHolder.setFocusable(true);
					focusHolder.setFocusableInTouchMode(true);
					focusHolder.requestFocus();
				}
			}
		});
		return dialog;
	}
    
	public static void show(Activity activity, final String TAG, IFile storageFile) {
	    FragmentManager fm = activity.getFragmentManager();
	    // Shows nothing when the activity is finishing or destroyed; otherwise the file is passed
	    // as a parcelable argument and the dialog is shown under the given tag.
	    if (!activity.isFinishing() && !activity.isDestroyed()) {
		    SizeExceedDialog dialog = new SizeExceedDialog();
		    Bundle args = new Bundle();
		    args.putParcelable("org.openintents.extra.DIALOG_FILE", storageFile);
		    dialog.setArguments(args);
		    dialog.show(fm, TAG);
	    }
	}
	
}
