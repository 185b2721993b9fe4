/*
 * Shows a dialog where the user picks a player type for a file extension, may save that choice as
 * an association, and has the file opened with it. show() packs the file holder, extension and
 * playback flag into fragment arguments, onCreate reads them back, and onCreateDialog builds the
 * list and its click handling. With a file holder, the checkbox decides whether the choice is
 * saved, and the file is then opened. Without one, the dialog only edits preferences: every pick
 * is saved and a Reset button clears the association.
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
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Space;
import android.widget.Toast;

import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.file.FileHolder;
import com.selberen.bestcrypt.fragment.OptionsFragment;
import com.selberen.bestcrypt.util.FileUtils;

public class AssociationChoiceDialog extends DarkTitleDialogFragment {

    private FileHolder mFileHolder;
    private String mExtension;
    private Activity activity;
    private boolean isInternalPlaybackSupported;

    public static void show(Activity activity, FileHolder fileHolder, String ext, boolean internalPlaybackSupported) {
        // A finishing or destroyed activity cannot host the dialog, so the call returns without
        // showing anything.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        AssociationChoiceDialog dialog = new AssociationChoiceDialog();
        Bundle args = new Bundle();
        args.putParcelable("org.openintents.extra.FILE_HOLDER", fileHolder);
        args.putString("org.openintents.extra.FILE_EXTENSION", ext);
        args.putBoolean("com.selberen.bestcrypt.extra.IS_INTERNAL_PLAYBACK_SUPPORTED", internalPlaybackSupported);

        dialog.setArguments(args);

        // The class name serves as the fragment tag.
        dialog.show(activity.getFragmentManager(), AssociationChoiceDialog.class.getName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFileHolder = getArguments().getParcelable("org.openintents.extra.FILE_HOLDER");
        mExtension = getArguments().getString("org.openintents.extra.FILE_EXTENSION");
        isInternalPlaybackSupported = getArguments().getBoolean("com.selberen.bestcrypt.extra.IS_INTERNAL_PLAYBACK_SUPPORTED");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        // The short list is used when the file's MIME type is not one Android supports or when
        // internal playback is unavailable. The click handler shifts its positions by one, so the
        // short list's first row maps to the second PlayerTypes value.
        final boolean isShortList = mFileHolder != null && (!OptionsFragment.isMimeTypeSupportedByAndroid(mFileHolder.getMimeType())
                || !isInternalPlaybackSupported);
        LinearLayout linearLayout = (LinearLayout) layoutInflater.inflate(isShortList? R.layout
                .dialog_viewer_choice_short : R.layout.dialog_viewer_choice, null);

        final CheckBox checkBox = (CheckBox) linearLayout.findViewById(R.id.checkbox);
        checkBox.setText(activity.getString(R.string.save_file_association));

        Space spaceAbove = (Space) linearLayout.findViewById(R.id.space_above);
        Space spaceBelow = (Space) linearLayout.findViewById(R.id.space_below);

        // Without a file there is nothing to open, so the save checkbox and its spacers are hidden
        // and every pick is saved.
        if (mFileHolder == null) {
            spaceAbove.setVisibility(View.GONE);
            checkBox.setVisibility(View.GONE);
            spaceBelow.setVisibility(View.GONE);
        }

        // Taken from the file when there is one, otherwise from the arguments; the title, saving
        // and Reset all use it.
        final String tmpExt = mFileHolder == null ? mExtension : mFileHolder.getExtension();

        ListView list = (ListView) linearLayout.findViewById(android.R.id.list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Example: position 0 maps to PlayerTypes.values()[1] in the short list and to
                // values()[0] in the full list, so each layout's row order must follow the enum
                // order.
                OptionsFragment.PlayerTypes investedType = OptionsFragment.PlayerTypes.values()[isShortList? position + 1 : position];

                if (checkBox.isChecked() || mFileHolder == null) {
                    // A blank extension cannot key an association, so a toast is shown and nothing
                    // is saved; the file is still opened below.
                    if (tmpExt.trim().isEmpty()) {
                        Toast.makeText(activity,
                                R.string.empty_extension, Toast.LENGTH_LONG).show();
                    } else {
                        OptionsFragment.addAssociationToPreferences(tmpExt, investedType, activity);
                    }
                }
                if(mFileHolder != null) {
                    // Short-list opens pass true as the last argument. In the full list, choosing
                    // the internal player for a moov extension sends the file to the activity's
                    // checkMoov, which needs the activity to implement CheckMoov; every other
                    // choice opens with false.
                    if(isShortList){
                        FileUtils.openFile(mFileHolder, investedType, activity, true);
                    }else if(OptionsFragment.PlayerTypes.INTERNAL.equals(investedType) && OptionsFragment.isMoovExtension(mFileHolder.getExtension())) {
                        ((CheckMoov) activity).checkMoov(mFileHolder, OptionsFragment.PlayerTypes.INTERNAL);
                    } else {
                        FileUtils.openFile(mFileHolder, investedType, activity, false);
                    }
                }
                // Dismisses after every pick, whether or not anything was saved.
                AssociationChoiceDialog.this.dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(getResources().getString(R.string.set_file_association, tmpExt))
                .setIcon(R.drawable.ic_action_stub)
                .setView(linearLayout)
                .setNegativeButton(R.string.cancel, null);

        // Reset is offered only when editing an association without a file.
        if (mFileHolder == null) {
            builder.setPositiveButton(R.string.reset, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    OptionsFragment.clearAssociationFromPreferences(tmpExt, activity);
                }
            });
        }

        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Keeps the host activity for inflating views, showing toasts and opening files; the
            // field stays null if the context is not an Activity.
            activity = (Activity) context;
        } catch (ClassCastException e) {}
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Before API 23 the framework calls only this Activity overload, so the field is set here;
        // from API 23 on, the Context overload sets it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                this.activity = activity;
            } catch (ClassCastException e) {}
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps the fragment from holding the activity once it is detached.
        this.activity = null;
    }
}
