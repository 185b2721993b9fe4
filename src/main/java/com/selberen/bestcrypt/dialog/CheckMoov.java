/*
 * Implemented by the host activity so AssociationChoiceDialog can pass it a file and player type
 * for the moov check.
 */
package com.selberen.bestcrypt.dialog;

import com.selberen.bestcrypt.file.FileHolder;
import com.selberen.bestcrypt.fragment.OptionsFragment;

public interface CheckMoov {
    void checkMoov(FileHolder fileHolder, OptionsFragment.PlayerTypes type);
}
