/*
 * Before the removable media root is opened, asks whether to keep that root or pick another, with
 * a checkbox to stop asking. The root name and USB flag arrive as arguments under the two public
 * keys. Both buttons store the checkbox answer and then call the activity's openRemovableMediaRoot
 * with the USB flag. Change first clears the saved removable SD volume name.
 */
package com.selberen.bestcrypt.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.activity.OptionsActivity;
import com.selberen.bestcrypt.activity.filemanager.FileManagerActivity;
import com.selberen.bestcrypt.fragment.OptionsFragment;
import com.selberen.bestcrypt.util.Utils;

/**
 * This dialog asks whether to keep or change the removable media root before opening it
 */
public class ChangeRemovableRootDialog extends DarkTitleDialogFragment{

    /**
     * Argument keys: the caller stores the root's display name and the USB flag under these before
     * showing the dialog.
     */
    public static final String REMOVABLE_MEDIA_ROOT = "REMOVABLE_MEDIA_ROOT";
    public static final String IS_USB_FLASH = "IS_USB_FLASH";
    /**
     * Set on attach and cleared on detach; it is the builder's context and runs both button
     * actions.
     */
    private FileManagerActivity fma;
    private String currentRootName;
    private boolean isUsb;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            fma = (FileManagerActivity) context;
        } catch (ClassCastException e) {}
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                this.fma = (FileManagerActivity) activity;
            } catch (ClassCastException e) {}
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.fma = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isUsb = getArguments().getBoolean(IS_USB_FLASH);
        currentRootName = getArguments().getString(REMOVABLE_MEDIA_ROOT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater layoutInflater = LayoutInflater.from(fma);
        LinearLayout linearLayout = (LinearLayout) layoutInflater.inflate(R.layout.include_checkbox, null);
        final CheckBox checkBox = (CheckBox) linearLayout.findViewById(R.id.checkbox);
        checkBox.setText(getActivity().getString(R.string.no_show));

        AlertDialog.Builder builder = new AlertDialog.Builder(fma);
        builder.setTitle(R.string.dialog_title_attention)
            .setIcon(R.drawable.ic_action_warning)
            .setView(linearLayout)
            .setMessage(getString(R.string.message_change_removable_root, currentRootName))
            .setNegativeButton(R.string.keep, (dialog, which) -> {
                // The preference stores the inverse of the checkbox, so a ticked box saves false
                // and the dialog is no longer shown.
                OptionsFragment.setShowChangeRemovableRootDialog(fma, !checkBox.isChecked());
                fma.openRemovableMediaRoot(isUsb);
            })
            .setPositiveButton(R.string.change, (dialog, which) -> {
                // Clearing the saved volume name before opening is the only thing that separates
                // Change from Keep.
                OptionsActivity.clearRemovableSdVolumeName(fma);
                OptionsFragment.setShowChangeRemovableRootDialog(fma, !checkBox.isChecked());
                fma.openRemovableMediaRoot(isUsb);
            });
        AlertDialog retVal = builder.create();
        // After create, the container icon from Utils replaces the warning icon set on the
        // builder.
        retVal.setIcon(Utils.getContainerIcon(fma));
        // Tapping outside does not close it, so a choice is made through the buttons.
        retVal.setCanceledOnTouchOutside(false);
        return retVal;
    }
}
