/*
 * A list preference whose choices are refilled from Utils.getUnrecognizedStoragePaths(false) each
 * time its dialog is prepared. Each path serves as both the shown label and the stored value. The
 * dialog adds a Clear button that drops the selection. When no paths are returned, the preference
 * is disabled.
 */
package com.selberen.bestcrypt.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.util.Utils;

public class CustomListPreference extends ListPreference
{
	public CustomListPreference(Context context) 
	{
		this(context, null);
	}
	
	public CustomListPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // Entries are refreshed before the superclass builds the list, so the dialog shows the
        // current paths.
        prepareEntries();
        super.onPrepareDialogBuilder(builder);
        builder.setNeutralButton("Clear", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setValue(null);
                setSummary(R.string.not_assigned);
            }
        });
    }

    public void prepareEntries() {
        CharSequence[] entries = Utils.getUnrecognizedStoragePaths(false);
        if((entries != null) && (entries.length != 0)) {
            setEnabled(true);
            setEntries(entries);
            setEntryValues(entries);

            // getEntry looks up the stored value among the new entries. A path that is no longer
            // listed yields null, so the summary reads not assigned.
            CharSequence curentry = getEntry();
            if(curentry == null) {
                setSummary(R.string.not_assigned);
            } else {
                setSummary(curentry);
            }
        } else {
            // The previous entries and summary stay as they were.
            setEnabled(false);
        }
    }
}
