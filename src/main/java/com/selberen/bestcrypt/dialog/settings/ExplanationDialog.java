package com.selberen.bestcrypt.dialog.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.dialog.DarkTitleDialogFragment;

/**
 * Explains a setting; shown by OptionsActivity on a long press of a preference. The text comes in
 * the "org.openintents.extra.DIALOG_EXPLANATION" argument.
 */
public class ExplanationDialog extends DarkTitleDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String explanation = getArguments() == null ? null : getArguments().getString("org.openintents.extra.DIALOG_EXPLANATION");
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_title_explatation)
                .setIcon(R.drawable.ic_action_help)
                .setMessage(explanation)
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
