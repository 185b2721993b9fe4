/*
 * Lists the shares saved in Shares and lets the user delete them. Each row's delete icon opens a
 * ShareDeleteDialog given the row position under CLICKED_POSITION; deleteShare takes such a
 * position and refuses to remove a share that is still connected.
 */
package com.selberen.bestcrypt.share;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.Toast;

import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.activity.cloud.CloudActivity;
import com.selberen.bestcrypt.dialog.ShareDeleteDialog;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ShareListActivity extends CloudActivity {

    @SuppressWarnings("unused")
    private static final String TAG = "ShareListActivity";

    private ShareAdapter shareAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share_list);
        final ListView listView = findViewById(R.id.share_list);
        Map<String, URI> shareMap = Shares.getShareMap(this);
        List<Share> shares = new ArrayList<>();
        // Rows follow the map's iteration order, and positions used later refer to this list.
        for (Map.Entry<String, URI> entry : shareMap.entrySet()){
            Share share = new Share(entry.getKey(), entry.getValue());
            shares.add(share);
        }
        shareAdapter = new ShareAdapter(this, shares, v -> {
            // A click that arrives while the activity is going away is ignored instead of showing
            // a dialog on a closing window.
            if (!isFinishing() && !isDestroyed()){
                final int position = (int) v.getTag();
                ShareDeleteDialog dialog = new ShareDeleteDialog();
                Bundle args = new Bundle();
                args.putInt("CLICKED_POSITION", position);
                dialog.setArguments(args);
                dialog.show(getFragmentManager(), dialog.getClass().getName());
            }
        });
        listView.setAdapter(shareAdapter);
    }

    public void deleteShare(int position) {
        Share share = shareAdapter.getShare(position);
        boolean isConnected = Shares.getInstance().isConnected(share.getShareName());
        // A connected share is kept and a toast explains why; only a disconnected one reaches the
        // adapter.
        if (isConnected) {
            Toast.makeText(ShareListActivity.this, R.string.share_remove_impossible, Toast.LENGTH_LONG).show();
        } else {
            shareAdapter.deleteShare(position);
        }
    }
}
