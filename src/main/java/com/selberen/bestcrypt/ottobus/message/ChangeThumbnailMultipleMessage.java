/*
 * Batch form of an icon update carrying a list of FileIconOverlay entries. The list reference is
 * kept as passed, so later changes to it show through the getter.
 */
package com.selberen.bestcrypt.ottobus.message;

import com.selberen.bestcrypt.util.FileIconOverlay;

import java.util.List;

public class ChangeThumbnailMultipleMessage {

    private List<FileIconOverlay> fileIconOverlays;

    public ChangeThumbnailMultipleMessage(List<FileIconOverlay> fileIconOverlayList) {
        this.fileIconOverlays = fileIconOverlayList;
    }

    public List<FileIconOverlay> getFileIconOverlays() {
        return fileIconOverlays;
    }

}
