/*
 * Lists the host's file association entries and lets the user pick one to edit. Labels are built
 * from two static OptionsFragment lookups against the attached OptionsActivity. A tap passes the
 * raw entry back to that activity through showAssociationChoiceDialog. The activity reference is
 * captured in the onAttach overloads and cleared in onDetach, so the dialog only works while it is
 * attached to an OptionsActivity.
 */
package com.selberen.bestcrypt.dialog.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.activity.OptionsActivity;
import com.selberen.bestcrypt.fragment.OptionsFragment;

public class AssociationDialog extends DialogFragment  {
    /**
     * Host activity, set on attach and nulled on detach; it stays null if the host is not an
     * OptionsActivity, because the cast failure is swallowed.
     */
    private OptionsActivity oa;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            oa = (OptionsActivity) context;
        } catch (ClassCastException ignored) {
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // On API 23 and above the framework calls the Context overload, which already sets the
        // field. This cast is only needed on older releases, where only this overload is called.
        if (Build.VERSION.SDK_INT < 23) {
            try {
                oa = (OptionsActivity) activity;
            } catch (ClassCastException ignored) {
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps the fragment from holding a detached activity.
        oa = null;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog() is non-null here because a DialogFragment builds its dialog in
        // onCreateDialog before calling onCreateView.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final CharSequence[] entries = OptionsFragment.getEntries(oa);
        // items stays parallel to entries, so the click index maps straight back to the raw entry.
        final CharSequence[] items = new CharSequence[entries.length];

        for (int i = 0; i < entries.length; i++) {
            // Each label is the entry plus its association name, e.g. entry "txt" with name
            // "Editor" gives "txt - Editor".
            items[i] = entries[i] + " - " + OptionsFragment.getFileAssociationName(entries[i], oa);
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.preference_file_association)
                .setNegativeButton(R.string.cancel, null)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // Passes the plain entry string, not the decorated label shown in the
                        // list.
                        oa.showAssociationChoiceDialog(
                                null, entries[item].toString(), true);
                    }
                })
                .create();
    }

}
