/*
 * List adapter that shows each saved share's name and URL in a row with a delete icon, and removes
 * a share from Shares and from its own list when asked. The click listener passed in handles every
 * delete icon and finds the row from the icon's tag. The list given to the constructor is the
 * adapter's backing data, so removing from it and calling notifyDataSetChanged updates the view.
 */
package com.selberen.bestcrypt.share;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selberen.bestcrypt.R;

import java.util.List;

public class ShareAdapter extends ArrayAdapter<Share> {

    private final Context context;
    private final List<Share> sharesList;
    private final View.OnClickListener onClickListener;

    public ShareAdapter(Context context, List<Share> sharesList, View.OnClickListener onClickListener) {
        super(context, 0, sharesList);
        this.onClickListener = onClickListener;
        this.context = context;
        this.sharesList = sharesList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        // A recycled row is reused as is and only a missing row is inflated; every field below is
        // rebound either way.
        if (rowView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            rowView = inflater.inflate(R.layout.share_list_item, parent, false);
        }

        Share share = sharesList.get(position);

        ImageView deleteButton = rowView.findViewById(R.id.delete);
        // The tag is rebound on each call because a recycled row may have shown another position.
        deleteButton.setTag(position);
        deleteButton.setOnClickListener(onClickListener);

        TextView shareNameView = rowView.findViewById(R.id.share_name);
        shareNameView.setText(share.getShareName());

        TextView shareUrlView = rowView.findViewById(R.id.share_url);
        shareUrlView.setText(share.getShareUrl());

        return rowView;
    }

    public void deleteShare(int position){
        Share share = sharesList.get(position);
        // The local list changes only if Shares removed the share, so a failed removal leaves the
        // row in place and sends no broadcast.
        if (Shares.getInstance().removeShare(share, context)){
            if (sharesList.remove(share)) {
                notifyDataSetChanged();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.selberen.bestcrypt.action.ACTION_SHARE_DELETED").setPackage(context.getPackageName()));
                } else {
                    context.sendBroadcast(new Intent("com.selberen.bestcrypt.action.ACTION_SHARE_DELETED").setPackage(context.getPackageName()));
                }
            }
        }
    }

    public Share getShare(int position){
        return sharesList.get(position);
    }
}
