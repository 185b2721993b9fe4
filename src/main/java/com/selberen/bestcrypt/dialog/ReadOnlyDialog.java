/*
 * Warns that a read-only storage file was opened, choosing the cloud or local message from a
 * boolean argument. A checkbox in a custom layout lets the user turn the warning off. Pressing OK
 * with the box checked stores false for the read-only dialog option through OptionsFragment. The
 * flag is saved with the instance state, but it is always re-read from the arguments.
 */
package com.selberen.bestcrypt.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.fragment.OptionsFragment;
import com.selberen.bestcrypt.util.Utils;

/**
 * Dialog to show a warning if user opens any read-only storage file.
 * Allows/disallows further showing.
 *
 * Uses custom layout (with a checkbox for custom text) instead of default AlertDialog layout.
 */
public class ReadOnlyDialog extends DarkTitleDialogFragment {
    private boolean isOnCloud;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing argument reads as false, which selects the local, non-cloud message.
        isOnCloud = getArguments().getBoolean("com.selberen.bestcrypt.extra.DIALOG_ON_CLOUD");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // After recreation the flag comes again from the arguments, not from the value written
            // in onSaveInstanceState, so both sources must agree.
            isOnCloud = getArguments().getBoolean("com.selberen.bestcrypt.extra.DIALOG_ON_CLOUD");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("com.selberen.bestcrypt.extra.DIALOG_ON_CLOUD", isOnCloud);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout checkboxLayout =
                (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.include_checkbox, null);
        // The checkbox is final so the OK listener can read its state when the button is pressed.
        final CheckBox checkBox = (CheckBox) checkboxLayout.findViewById(R.id.checkbox);
        checkBox.setText(getActivity().getString(R.string.no_show));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_title_read_only)
                .setView(checkboxLayout)
                .setMessage(isOnCloud ? R.string.dialog_message_read_only_cloud : R.string.dialog_message_read_only)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // An unchecked box leaves the option untouched, so the choice is only ever
                        // switched off here, never back on.
                        if (checkBox.isChecked()) {
                            OptionsFragment.setShowReadOnlyDialog(getActivity(), false);
                        }
                    }
                })
                .setIcon(Utils.getStorageIcon(getActivity()));

        return builder.create();
    }
}
