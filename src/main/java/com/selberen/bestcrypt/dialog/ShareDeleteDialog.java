/*
 * Asks the user to confirm deleting a share, whose list position arrives in the arguments under
 * CLICKED_POSITION.
 */
package com.selberen.bestcrypt.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.share.ShareListActivity;

public class ShareDeleteDialog extends DarkTitleDialogFragment {

	public static final String CLICKED_POSITION = "CLICKED_POSITION";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Delete passes this position to the host's deleteShare, so the host must be a
		// ShareListActivity; No has no listener and only closes the dialog.
		final int position = getArguments().getInt(CLICKED_POSITION);
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dialog_title_attention)
				.setIcon(R.drawable.ic_action_warning)
				.setMessage(R.string.delete_share_warning)
				.setPositiveButton(R.string.delete, (dialog, which) -> {
				((ShareListActivity)getActivity()).deleteShare(position);
				})
				.setNegativeButton(R.string.no, null)
				.create();
	}
}
