package com.selberen.bestcrypt.adapter;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Views of one file list row, kept as the row's tag. initTime marks when the row was last bound,
 * so a thumbnail that arrives for an older binding is not shown.
 */
public class ViewHolder {
    public ImageView icon;
    public TextView primaryInfo;
    public TextView secondaryInfo;
    public TextView tertiaryInfo;
    public long initTime;

    public ViewHolder(ImageView icon, TextView primaryInfo, TextView secondaryInfo, TextView tertiaryInfo) {
        this.icon = icon;
        this.primaryInfo = primaryInfo;
        this.secondaryInfo = secondaryInfo;
        this.tertiaryInfo = tertiaryInfo;
    }
}
