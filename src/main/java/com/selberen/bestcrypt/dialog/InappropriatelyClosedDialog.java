/*
 * Warns that a storage container was not closed properly and lets the user cancel or open it
 * anyway. The storage, its password and its status arrive together in a CheckBusyMessage parcel in
 * the arguments, and the status composes the message text. Cancel calls the host's backToOrphaned.
 * Open anyway may turn off future warnings and then hands a new OpenStorageTaskMod, built with the
 * stored password, to the host's onButtonOk. Nothing is saved in onSaveInstanceState, so after
 * recreation the fields are read again from the arguments in onCreate.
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
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.activity.filemanager.FileManagerActivity;
import com.selberen.bestcrypt.crypt.IStorage;
import com.selberen.bestcrypt.fragment.OptionsFragment;
import com.selberen.bestcrypt.ottobus.message.CheckBusyMessage;
import com.selberen.bestcrypt.storagetask.OpenStorageTaskMod;
import com.selberen.bestcrypt.storagetask.StorageStatus;
import com.selberen.bestcrypt.util.Utils;

public class InappropriatelyClosedDialog extends DarkTitleDialogFragment {

    /**
     * Host file manager, null outside attach and detach or when the host is another activity type.
     */
    private FileManagerActivity fma;
    /**
     * Held in memory only so the container can be reopened with it if the user chooses Open
     * anyway.
     */
    private String password;
    private IStorage storage;
    private StorageStatus status;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            fma = (FileManagerActivity) context;
        } catch (ClassCastException cce) {
            return;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Before M only this overload runs; the check avoids repeating the assignment made by
        // onAttach(Context) on newer systems.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                fma = (FileManagerActivity) activity;
            } catch (ClassCastException cce) {
                return;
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
        CheckBusyMessage msg = getArguments().getParcelable("com.selberen.bestcrypt.extra.CHECK_STORAGE_STATUS_MESSAGE");
        // When the argument is absent all three fields stay null, and onCreateDialog reads both
        // status and storage.
        if(msg != null) {
            password = msg.getPassword();
            storage = msg.getStorage();
            status = msg.getStatus();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requests a visible soft keyboard; the dialog exists by now because a DialogFragment
        // creates it before its view.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(fma);
        LinearLayout linear = (LinearLayout)inflater.inflate(R.layout.
                include_checkbox, null);
        CheckBox checkbox = (CheckBox)linear.findViewById(R.id.checkbox);
        checkbox.setText(getActivity().getString(R.string.no_show));
        AlertDialog.Builder builder = new AlertDialog.Builder(fma);

        builder.setTitle(R.string.dialog_title_attention).
                setIcon(R.drawable.ic_action_warning).
                setView(linear).
                setMessage(status.getDialogMessage(fma, storage.getStorageFile(), getString(R.string.inappropriately_closed_storage_begin))).
                setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel ignores the checkbox, so ticking it and cancelling still shows
                        // the warning next time.
                        fma.backToOrphaned();
                    }
                }).
                setPositiveButton(R.string.open_anyway, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(checkbox.isChecked()) {
                            OptionsFragment.setShowInappropriatelyClosedDialog(fma, false);
                        }
                        // The host runs the open with the password carried in the message and
                        // shows the opening text resource while it works.
                        fma.onButtonOk(new OpenStorageTaskMod(storage, password, fma), R.string.opening_storage);
                    }
                });
        final AlertDialog alertDialog = builder.create();
        // Replaces the warning icon given to the builder with the container icon.
        alertDialog.setIcon(Utils.getContainerIcon(fma));
        // Outside touches do not dismiss the dialog, so the user must pick a button or go back.
        alertDialog.setCanceledOnTouchOutside(false);
        return alertDialog;
    }
}
