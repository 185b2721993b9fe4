/*
 * Sets up a VideoView with a MediaController from code, with no layout file, and points it at the
 * stream URI. Playback position is saved in onPause and re-applied in onResume, and it survives
 * recreation through the saved state. The activity listens on OttoBus so it can swap the title for
 * the real file name. On auto-dismount it checks whether the streamed file lies inside a storage,
 * then stops playback, passes the dismount broadcast on and finishes.
 */
package com.selberen.bestcrypt.exoplayer;

import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.activity.IdleActivity;
import com.selberen.bestcrypt.crypt.Storages;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.ottobus.OttoBus;
import com.selberen.bestcrypt.ottobus.message.FileRefreshMessage;
import com.selberen.bestcrypt.server.nano.SimpleWebServer;
import com.selberen.bestcrypt.util.FileUtils;
import com.squareup.otto.Subscribe;

/**
 * Internal audio/video player. Plays the http://127.0.0.1:55555/... URI that the app's own web
 * server serves (intent data, or EXTRA_STREAM) with the platform VideoView and MediaController;
 * ExoPlayer itself is not available to this build. When the storage of the file playing closes,
 * playback stops and the web server's open connections are closed; the server keeps listening.
 */
public class ExoViewActivity extends IdleActivity {

    private static final String STATE_POSITION = "position";

    private VideoView mVideoView;
    private Uri mUri;
    private int mPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent data URI wins; EXTRA_STREAM is read only when the data is absent.
        mUri = getIntent().getData() != null ? getIntent().getData()
                : (Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        // With no URI the activity cancels before mVideoView is created or the bus registration
        // happens. The null checks in the later lifecycle methods rely on this.
        if (mUri == null) {
            Toast.makeText(this, R.string.playback_not_supported, Toast.LENGTH_SHORT).show();
            exitWithCancelled();
            return;
        }
        // A provisional title; onFileRefreshed may replace it with the file's name.
        setTitle(mUri.getLastPathSegment());

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        mVideoView = new VideoView(this);
        mVideoView.setId(R.id.videoView);
        root.addView(mVideoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);

        MediaController controller = new MediaController(this);
        controller.setAnchorView(mVideoView);
        mVideoView.setMediaController(controller);
        // Returning true marks the error as handled, so MediaPlayer does not also call a
        // completion listener.
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Toast.makeText(ExoViewActivity.this, R.string.playback_impossible, Toast.LENGTH_LONG).show();
                exitWithCancelled();
                return true;
            }
        });
        mVideoView.setVideoURI(mUri);
        // Only the position is restored here; it takes effect when onResume seeks to it.
        if (savedInstanceState != null) {
            mPosition = savedInstanceState.getInt(STATE_POSITION);
        }
        OttoBus.INSTANCE.register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mVideoView != null) {
            // On a fresh start mPosition is 0, so playback begins at the start; after a pause it
            // resumes where it stopped.
            mVideoView.seekTo(mPosition);
            mVideoView.start();
        }
    }

    @Override
    protected void onPause() {
        if (mVideoView != null) {
            // The position is read before pausing so that both onResume and onSaveInstanceState
            // see the latest value.
            mPosition = mVideoView.getCurrentPosition();
            mVideoView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_POSITION, mPosition);
    }

    @Override
    protected void onDestroy() {
        if (mVideoView != null) {
            // Unregistering is tied to mVideoView because registration happened only on the path
            // that created it.
            OttoBus.INSTANCE.unregister(this);
            mVideoView.stopPlayback();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        getResultIntent(RESULT_OK);
        super.onBackPressed();
    }

    /**
     * A cloud or share file whose details were loaded while the server opened it: show its name.
     */
    @Subscribe
    public void onFileRefreshed(FileRefreshMessage message) {
        IFile file = message.getFile();
        // Only the path parts are compared: the file's own URI against the file URI recovered from
        // the http stream URI.
        if (file != null && mUri != null
                && file.getUri().getPath().equals(FileUtils.getFileUriFromHttp(mUri).getPath())) {
            setTitle(file.getName());
        }
    }

    /**
     * Media streamed out of a storage that is being closed stops playing; the announcement is passed
     * on to the activity below.
     */
    @Override
    public void onAutoDismount() {
        // Files outside any storage keep playing; only media served from a closing storage stops.
        if (mUri != null && Storages.isInsideOfStorage(FileUtils.getFileUriFromHttp(mUri))) {
            if (mVideoView != null) {
                mVideoView.stopPlayback();
            }
            SimpleWebServer.stopIfAlive();
            Intent intent = new Intent("com.selberen.bestcrypt.action.AUTO_DISMOUNT").setPackage(getPackageName());
            // From Android 13 on the announcement goes through the in-process
            // LocalBroadcastManager. Older versions use a sticky broadcast limited to this
            // package.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            } else {
                sendStickyBroadcast(intent);
            }
            finish();
        }
    }
}
