/*
 * Shows the editor's font size, theme and line-end preferences and keeps each summary showing its
 * current value, refreshing it whenever shared preferences change. Static getters let other code
 * read the same keys, parsing the stored strings as integers with resource defaults. getFontSize
 * also caches the default font size in a static field that the fragment's summary code reads, so
 * it must have run before that summary is built from an empty value.
 */
package com.selberen.bestcrypt.texteditor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;

import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.misc.Themer;

public class EditorOptionsFragment extends PreferenceFragment implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Tag under which EditorOptionsActivity adds and looks up this fragment.
	 */
	public static final String FRAGMENT_TAG_EDITOR_OPTION = "editor_option_fragment";

	private static final String PREFS_EDITORFONTSIZE = "fontsize";
	private static final String PREFS_EDITORTHEME = "editortheme";

	private static final String PREFS_EDITORLINEEND = "lineend";

	/**
	 * Set only by getFontSize, so it is null until that method has run in the process.
	 */
	private static String defaultFontSize;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences_text_editor);
		// The fragment listens for changes to its own preferences so summaries follow edits made
		// in the dialogs.
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
		ListPreference currentListPreference = ((ListPreference) findPreference(PREFS_EDITORTHEME));
		changeListPreferenceSummaryToCurrentValue(currentListPreference);
		currentListPreference = (ListPreference) findPreference(PREFS_EDITORLINEEND);
		changeListPreferenceSummaryToCurrentValue(currentListPreference);
		
		changePreferenceSummaryToCurrentValue(findPreference(PREFS_EDITORFONTSIZE));
		
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		view.setBackgroundResource(Themer.getThemedResourceId(getActivity(),
				R.attr.windowContentBackground));
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Change callbacks may arrive while the fragment is detached; findPreference is used only
		// while it is added.
		if(isAdded()){
			if (key.equals(PREFS_EDITORTHEME)) {
				changeListPreferenceSummaryToCurrentValue((ListPreference) findPreference(key));
			} else if (key.equals(PREFS_EDITORLINEEND)) {
				changeListPreferenceSummaryToCurrentValue((ListPreference) findPreference(key));
			} else if (key.equals(PREFS_EDITORFONTSIZE)) {
				changePreferenceSummaryToCurrentValue(findPreference(key));
			}
		}
	}

	private void changeListPreferenceSummaryToCurrentValue(
			ListPreference preference) {
		// getEntry gives the human-readable label that matches the stored value, not the value
		// itself.
		CharSequence entry = preference.getEntry();
		preference.setSummary(entry);
	}

	private void changePreferenceSummaryToCurrentValue(Preference preference) {
		String value = ((EditTextPreference) preference).getText();
		// Empty text falls back to the default before parsing, and non-numeric text throws
		// NumberFormatException. With "14" the summary reads 14; with "" or "0" it reads the
		// default.
		int valueInt = Integer.parseInt((value.isEmpty()) ? defaultFontSize : value);
		if(!value.isEmpty() && valueInt!=0){
			preference.setSummary(String.valueOf(valueInt));
		} else {
			preference.setSummary(defaultFontSize);
		}
	}

	public static int getFontSize(Context context) {
		defaultFontSize = context.getResources().getString(
				R.string.preference_default_editor_font_size);
		String valuePreferences = PreferenceManager
				.getDefaultSharedPreferences(context).getString(
						PREFS_EDITORFONTSIZE,
						defaultFontSize);
		// An empty or zero stored size falls back to the resource default, so "0" yields the
		// default rather than 0.
		int fontSize = Integer.parseInt((valuePreferences.isEmpty()) ? defaultFontSize
				: valuePreferences);
		if (fontSize == 0) {
			fontSize = Integer.parseInt(defaultFontSize);
		}
		return fontSize;
	}
	
	public static int getEditorTheme(Context context){
		String value = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(
						PREFS_EDITORTHEME,
						context.getResources().getString(R.string.preference_default_editor_theme));
		// Stored list values are numeric strings; a value that is not a number throws
		// NumberFormatException here.
		return Integer.parseInt(value);
	}
	
	public static int getLineEndCharacter(Context context){
		String value = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(
						PREFS_EDITORLINEEND,
						context.getResources().getString(R.string.preference_default_editor_eol));
		return Integer.parseInt(value);
	}

}
