/*
 * Lets the user pick the USB flash path from candidate paths passed in the arguments. onCreate
 * reads the candidates, onCreateDialog lists them, and a tap stores the chosen path in the options
 * and tells the attached FileManagerActivity that its left list changed.
 */
package com.selberen.bestcrypt.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.activity.filemanager.FileManagerActivity;
import com.selberen.bestcrypt.fragment.OptionsFragment;

public class UsbAttachDialog extends DarkTitleDialogFragment {

	private CharSequence[] initialEntries;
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
		// Before Android M the framework calls only this overload, so the cast happens here; a
		// host of another type leaves fma null.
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
		// Without the candidates key, initialEntries stays null.
		if (getArguments().containsKey("org.openintents.extra.USB_CANDIDATES")) {
			initialEntries = getArguments().getCharSequenceArray("org.openintents.extra.USB_CANDIDATES");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Requests that the soft keyboard be shown for this dialog's window.
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The click handler indexes this same array the list was built from, so which maps
		// straight to the tapped path.
		final CharSequence[] potentialUsbPaths = initialEntries;
		return new AlertDialog.Builder(getActivity())
						.setTitle(R.string.usb_path_select)
						.setItems(potentialUsbPaths, new DialogInterface.OnClickListener() {			
							public void onClick(DialogInterface dialog, int which) {
								OptionsFragment.setUsbFlashPath(getActivity(), potentialUsbPaths[which].toString());
								fma.notifyDataSetChangedOnAdapterLeft();
								dialog.dismiss();
							}
						})
						.setIcon(R.drawable.ic_action_stub)
						.create();
	}
}
