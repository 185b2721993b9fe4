/*
 * Base class for the cloud sign-in screens. It applies the app theme before creation and tells
 * Themer which flavor and light or dark style to use. On finish it hands chosen extras from the
 * launching intent back to the caller as an OK result.
 */
package com.selberen.bestcrypt.activity.cloud;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.selberen.bestcrypt.activity.IdleActivity;
import com.selberen.bestcrypt.fragment.OptionsFragment;
import com.selberen.bestcrypt.misc.Themer;

import java.util.ArrayList;

public abstract class CloudActivity extends IdleActivity implements Themer.Themable {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so it is in place before any window content
        // is inflated.
        Themer.applyTheme(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void finish() {
        // When the launching intent holds the directory extra, its Uri and two flags are echoed
        // back; otherwise a file list is echoed with the two app flags. In both cases setResult
        // here replaces any result a subclass set just before calling finish, so the caller sees
        // RESULT_OK. With neither extra, the subclass's own result stands.
        if (getIntent().hasExtra("org.openintents.extra.DIALOG_IS_DIRECTORY")) {
            Uri uri = getIntent().getParcelableExtra("org.openintents.extra.DIALOG_IS_DIRECTORY");
            boolean openUri = getIntent().getBooleanExtra("org.openintents.extra.DIALOG_URI", false);
            boolean needParent = getIntent().getBooleanExtra("org.openintents.extra.DIALOG_NEED_PARENT", false);
            Intent result = new Intent().setPackage(getPackageName());
            result.putExtra("org.openintents.extra.DIALOG_IS_DIRECTORY", uri);
            result.putExtra("org.openintents.extra.DIALOG_URI", openUri);
            result.putExtra("org.openintents.extra.DIALOG_NEED_PARENT", needParent);
            setResult(RESULT_OK, result);
        } else if (getIntent().hasExtra("org.openintents.extra.FILE_LIST")) {
            ArrayList<Uri> uris = getIntent().getParcelableArrayListExtra("org.openintents.extra.FILE_LIST");
            Intent result = new Intent().setPackage(getPackageName());
            result.putExtra("org.openintents.extra.FILE_LIST", uris);
            result.putExtra("com.selberen.bestcrypt.extra.CLEAR_APP_SETTINGS", getIntent().getBooleanExtra("com.selberen.bestcrypt.extra.CLEAR_APP_SETTINGS", false));
            result.putExtra("com.selberen.bestcrypt.extra.CLOSE_APP", getIntent().getBooleanExtra("com.selberen.bestcrypt.extra.CLOSE_APP", false));
            setResult(RESULT_OK, result);
        }
        super.finish();
    }

    @Override
    public Themer.Flavor getThemeFlavor() {
        return Themer.Flavor.TRANSLUCENT_NAV;
    }

    @Override
    public boolean isLight() {
        // The stored theme index picks a Themer.Theme by ordinal, so index 0 gives the first
        // declared constant; only BEST_CRYPT and GRAY_SCALE count as light.
        Themer.Theme theme = Themer.Theme.values()[Integer.valueOf(OptionsFragment.getThemeIndex(this))];
        return theme.equals(Themer.Theme.BEST_CRYPT) || theme.equals(Themer.Theme.GRAY_SCALE);
    }

}
