/*
 * Event carrying a video file holder, the chosen player type and the result of checking whether
 * the MP4 moov atom sits at the start of the file.
 */
package com.selberen.bestcrypt.ottobus.message;

import com.selberen.bestcrypt.file.FileHolder;
import com.selberen.bestcrypt.fragment.OptionsFragment;

public class CheckMoovMessage {

    private FileHolder fileHolder;
    /**
     * This is a boxed Boolean, so null is a possible third state, and unboxing it without a check
     * would throw.
     */
    private Boolean isMoovAtomAtTheBeginning;
    private OptionsFragment.PlayerTypes viewMode;

    /**
     * The viewMode argument comes before the boolean, unlike the field order.
     */
    public CheckMoovMessage(FileHolder fileHolder, OptionsFragment.PlayerTypes viewMode, Boolean isMoovAtomAtTheBeginning) {
        this.fileHolder = fileHolder;
        this.isMoovAtomAtTheBeginning = isMoovAtomAtTheBeginning;
        this.viewMode = viewMode;
    }

    public FileHolder getVideoFileHolder() {
        return fileHolder;
    }

    public Boolean isMoovAtomAtTheBeginning() {
        return isMoovAtomAtTheBeginning;
    }

    public OptionsFragment.PlayerTypes getViewMode() {
        return viewMode;
    }

}
