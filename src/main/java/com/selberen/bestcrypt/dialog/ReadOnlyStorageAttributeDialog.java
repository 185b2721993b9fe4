/*
 * Warns that a storage file carries a read-only attribute, with a checkbox in a custom layout for
 * turning the warning off. Pressing OK with the box checked stores false for this dialog's option
 * through OptionsFragment; otherwise nothing changes.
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
 * Dialog shown on read-only attributed storage files.
 * Allows/disallows further showing.
 *
 * Uses custom layout (with a checkbox for custom text) instead of default AlertDialog layout.
 */
public class ReadOnlyStorageAttributeDialog extends DarkTitleDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The checkbox layout is inflated without a parent and handed to the builder through
        // setView.
        LinearLayout checkboxLayout =
                (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.include_checkbox, null);
        final CheckBox checkBox = (CheckBox) checkboxLayout.findViewById(R.id.checkbox);
        checkBox.setText(getActivity().getString(R.string.no_show));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_title_read_only)
                .setView(checkboxLayout)
                .setMessage(R.string.dialog_message_read_only_storage_attribute)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only a checked box changes the stored option, and then only to false.
                        if (checkBox.isChecked()) {
                            OptionsFragment.setShowReadOnlyStorageAttributeDialog(getActivity(), false);
                        }
                    }
                })
                .setIcon(Utils.getStorageIcon(getActivity()));
        return builder.create();
    }
}
