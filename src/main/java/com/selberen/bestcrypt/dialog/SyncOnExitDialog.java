/*
 * Asks on exit whether to synchronize storages to their clouds before the FileManagerActivity
 * closes. The flag read from the arguments in onCreate decides whether app settings are cleared,
 * either through the sync call on OK or directly on No.
 */
package com.selberen.bestcrypt.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;

import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.activity.filemanager.FileManagerActivity;
import com.selberen.bestcrypt.cloud.Clouds;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.service.copy.CopyService;

import java.util.ArrayList;
import java.util.Map;

public class SyncOnExitDialog extends DarkTitleDialogFragment {
	
	private boolean clearAppSettings;
	private FileManagerActivity fma;
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			fma = (FileManagerActivity) context;
		} catch (ClassCastException cce) {
			//nothing
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Before Android M only this overload is called, so it does the cast; later versions use
		// the Context overload. A host that is not a FileManagerActivity leaves fma null.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			try {
				fma = (FileManagerActivity) activity;
			} catch (ClassCastException cce) {
				//nothing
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
		clearAppSettings = getArguments().getBoolean("com.selberen.bestcrypt.extra.CLEAR_APP_SETTINGS");
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(fma)
					.setTitle(R.string.dialog_title_attention)
					.setIcon(R.drawable.ic_action_warning)
					.setMessage(R.string.sync_on_exit_warning)			
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {			
						public void onClick(DialogInterface dialog, int which) {
							Map<Clouds, ArrayList<IFile>> mirrorsMap = fma.getMirrorsMap(true);
							fma.syncStorages(mirrorsMap, true, clearAppSettings, true);
							// Finish activity only if every cloud with pending mirrors is connected
							boolean cloudDisconnected = false;
							if (mirrorsMap != null) {
								// For example, with cloud A holding one file and disconnected, and
								// cloud B empty and disconnected, only A sets the flag and the
								// activity stays open; a null map checks nothing and the activity
								// finishes.
								for (Map.Entry<Clouds, ArrayList<IFile>> entry : mirrorsMap.entrySet()) {
									if (!entry.getValue().isEmpty() && !entry.getKey().getInstance().isConnected()) {
										cloudDisconnected = true;
									}
								}
							}
							if (!cloudDisconnected)
								fma.finish();
						}
					})
					.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {		
						public void onClick(DialogInterface dialog, int which) {
							// Settings are cleared here only on the No path; on OK the flag is
							// handed to syncStorages instead.
							if (clearAppSettings) {
								CopyService.clearAppSettings(fma);
							}
							fma.finish();
						}
					})
					.create();
	}
}
