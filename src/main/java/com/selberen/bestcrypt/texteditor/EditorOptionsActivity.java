/*
 * Hosts the text editor's preference screen in an opaque-themed window whose up button closes it,
 * and reports whether the app-wide theme chosen in OptionsFragment is a light one.
 */
package com.selberen.bestcrypt.texteditor;

import android.os.Bundle;
import android.view.MenuItem;

import com.selberen.bestcrypt.activity.BaseActivity;
import com.selberen.bestcrypt.fragment.OptionsFragment;
import com.selberen.bestcrypt.misc.Themer;

public class EditorOptionsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// After a recreation such as rotation, the fragment manager restores the fragment under
		// this tag, so a new one is added only when none is found; adding it unconditionally would
		// stack two copies.
		EditorOptionsFragment fragment = (EditorOptionsFragment) getFragmentManager()
				.findFragmentByTag(EditorOptionsFragment.FRAGMENT_TAG_EDITOR_OPTION);
		if (fragment == null) {
			fragment = new EditorOptionsFragment();
			getFragmentManager().beginTransaction()
					.add(android.R.id.content, fragment, EditorOptionsFragment.FRAGMENT_TAG_EDITOR_OPTION).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action-bar up arrow just finishes, returning to whichever screen opened the options.
		case android.R.id.home:
			finish();
			break;

		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public Themer.Flavor getThemeFlavor() {
		return Themer.Flavor.OPAQUE;
	}

	@Override
	public boolean isLight(){
		// The stored theme index selects an entry of Themer.Theme.values(); only BEST_CRYPT and
		// GRAY_SCALE count as light.
		Themer.Theme theme=Themer.Theme.values()[OptionsFragment.getThemeIndex(this)];
		if(theme.equals(Themer.Theme.BEST_CRYPT)||theme.equals(Themer.Theme.GRAY_SCALE)){
			return true;
		}
		return false;
	}
}
