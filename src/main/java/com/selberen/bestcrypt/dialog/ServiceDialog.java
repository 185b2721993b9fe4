/*
 * Shows a warning alert whose text, and an optional link, come from the fragment arguments, with
 * an OK button and, when a link is present, a second button that opens it. onCreate reads the
 * arguments into the message and link fields, onSaveInstanceState stores them, and
 * onActivityCreated puts saved values back after a recreation. onCreateDialog builds the alert
 * from those fields and moves focus to a holder view once the dialog is shown.
 */
package com.selberen.bestcrypt.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import com.selberen.bestcrypt.R;

public class ServiceDialog extends DarkTitleDialogFragment {
	
	private static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
	private String message;
	
	private static final String EXTRA_LINK = "EXTRA_LINK";
	private String link;
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null) {
			message = savedInstanceState.getString(EXTRA_MESSAGE);
			// The link key is written only when a link existed, so a dialog saved without one
			// keeps link null and gets no link button.
			if (savedInstanceState.containsKey(EXTRA_LINK)) {
				link = savedInstanceState.getString(EXTRA_LINK);
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(EXTRA_MESSAGE, message);
		if (link != null) {
			outState.putString(EXTRA_LINK, link);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		message = getArguments().getString("org.openintents.extra.DIALOG_EXPLANATION");
		if (getArguments().containsKey("org.openintents.extra.DIALOG_LINK")) {
			link = getArguments().getString("org.openintents.extra.DIALOG_LINK");
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		FrameLayout dialogFocusHolder = (FrameLayout) LayoutInflater.from(getActivity()).inflate(R.layout.dialog_focus_holder, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
			.setView(dialogFocusHolder)
			.setTitle(R.string.dialog_title_attention)
			.setMessage(message)
			.setIcon(R.drawable.ic_action_warning)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dismiss();
				}
			});		
		// The link button is added only when the arguments carried a link; the string is parsed
		// into a URI when the button is pressed and handed to whatever activity handles
		// ACTION_VIEW for it.
		if (link != null) {
			builder.setNegativeButton(R.string.btn_link, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
		    		intent.setData(Uri.parse(link)); 
					startActivity(intent);
				}
			});
		}
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		// The focus holder comes from the inflated layout set as the dialog view; it is looked up
		// through the window's decor view once the dialog is shown, then made focusable, also in
		// touch mode, and given focus.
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
}
