/*
 * Common base for this package's dialogs; it adds nothing to DialogFragment.
 */
package com.selberen.bestcrypt.dialog;

import android.app.DialogFragment;

public abstract class DarkTitleDialogFragment extends DialogFragment {
}
