/*
 * Warns before opening Google Drive from the file manager, with a checkbox to stop the warning
 * from showing again. Each button saves the opt-out through OptionsFragment when the box is
 * ticked. Only the positive button then starts the Google Drive activity for a result on the host.
 * The host is kept between attach and detach and must be a FileManagerActivity, since it is the
 * context for building the dialog.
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
import com.selberen.bestcrypt.activity.filemanager.FileManagerActivity;
import com.selberen.bestcrypt.cloud.Clouds;
import com.selberen.bestcrypt.fragment.OptionsFragment;
import com.selberen.bestcrypt.util.Utils;

public class GoogleCloudWarningDialog extends DarkTitleDialogFragment {

    /**
     * Null outside attach and detach, or when the host is not a FileManagerActivity.
     */
    private FileManagerActivity fma;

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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requests a visible soft keyboard for the dialog window; getDialog() is already set here
        // because a DialogFragment builds its dialog before creating the view.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(fma);
        // Inflated without a parent because setView places the layout inside the AlertDialog.
        LinearLayout linear = (LinearLayout)inflater.inflate(R.layout.
                include_checkbox, null);
        CheckBox checkbox = (CheckBox)linear.findViewById(R.id.checkbox);
        checkbox.setText(getActivity().getString(R.string.no_show));
        AlertDialog.Builder builder = new AlertDialog.Builder(fma);

        builder.setTitle(R.string.dialog_title_attention).
                setIcon(R.drawable.ic_action_warning).
                setView(linear).
                setMessage(R.string.google_cloud_warning).
                setNegativeButton(R.string.dialog_button_other_cloud, (dialog, which) -> {
                    // The other-cloud button only saves the opt-out; the dialog closes and nothing
                    // else starts.
                    if(checkbox.isChecked())
                        OptionsFragment.setShowGoogleCloudWarningialog(fma,false);
                }).
                setPositiveButton(R.string.open_anyway, (dialog, which) -> {
                    if(checkbox.isChecked())
                        OptionsFragment.setShowGoogleCloudWarningialog(fma,false);
                    // Started on the host so that the activity result is delivered to it.
                    Clouds.startCloudActivityForResult(fma, Clouds.GOOGLE_DRIVE);
                });


        final AlertDialog alertDialog = builder.create();
        // Setting the icon on the created dialog replaces the warning icon given to the builder.
        alertDialog.setIcon(Utils.getContainerIcon(fma));
        // Outside touches do not close the dialog.
        alertDialog.setCanceledOnTouchOutside(false);
        return alertDialog;
    }
}
