/*
 * Full-screen pager for browsing the pictures around the one the launching intent points at. init
 * resolves that picture from the intent's data, or from EXTRA_STREAM for ACTION_SENDTO, and exits
 * cancelled when it cannot. It also wires the delete, share and tutorial arrow buttons. onResume
 * registers on the Otto bus and starts a GetPicturesTask, whose GetPicturesMessage reaches
 * onGetPicturesTaskComplete; that method sorts the list, builds the adapter and selects the first
 * page. After that, PageChangeListener keeps currentPicture, the network label and the arrows in
 * step with the page shown.
 */
package com.selberen.bestcrypt.imageviewer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.activity.IdleActivity;
import com.selberen.bestcrypt.cloud.Clouds;
import com.selberen.bestcrypt.comparator.file.FileComparators;
import com.selberen.bestcrypt.crypt.Storages;
import com.selberen.bestcrypt.file.FileFactory;
import com.selberen.bestcrypt.file.FileHolder;
import com.selberen.bestcrypt.file.ICloudFile;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.share.ShareFile;
import com.selberen.bestcrypt.filter.CompositeFilter;
import com.selberen.bestcrypt.fragment.OptionsFragment;
import com.selberen.bestcrypt.misc.Connectivity;
import com.selberen.bestcrypt.ottobus.OttoBus;
import com.selberen.bestcrypt.ottobus.asynctask.DeleteFileTask;
import com.selberen.bestcrypt.ottobus.message.GetPicturesMessage;
import com.selberen.bestcrypt.ottobus.message.ResolveIntentMessage;
import com.selberen.bestcrypt.server.nano.SimpleWebServer;
import com.selberen.bestcrypt.share.Shares;
import com.selberen.bestcrypt.util.Utils;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class ImageActivity extends IdleActivity implements TouchImageView.TouchImageContract {
	/**
	 * Parcelable IFile extra. When it is present, the top bar is shown on start and onResume
	 * passes it to GetPicturesTask.
	 */
	public final static String EXTRA_PICTURE_TO_DELETE = "EXTRA_PICTURE_TO_DELETE";
	
	private final static String EXTRA_LAST_VIEWED_FILE = "lastViewedFile";
	private static final String EXTRA_SHOW_METADATA = "EXTRA_SHOW_METADATA";

	/**
	 * The picture on screen. It is first taken from the intent, replaced on every page change and
	 * saved across recreation; delete, share, back and auto-dismount all act on it.
	 */
	private IFile currentPicture;

	/**
	 * Stays null until the picture list arrives. The delete button, onPause and the page listener
	 * read null as still loading.
	 */
	private List<IFile> mFiles;

	/**
	 * Loader for mFiles. onResume creates it, and onPause drops it while it has not yet delivered.
	 */
	private GetPicturesTask task;

	private TouchImageAdapter adapter;

	private ExtendedViewPager mViewPager;

	private TextView mNetworkStateTv;

	private TextView mFileNameTv;

	private LinearLayout mTopLayout;

	private ImageView pictureStubIv;

	
	/**
	 * True only when the SHOW_CONTROL extra is true. It shows the arrow controls, fixes the order
	 * and start page, and stops taps from toggling the top bar.
	 */
	private boolean isTutorialMode;
	private ImageButton leftBtn;
	private ImageButton rightBtn;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before any content is set, so this call stays ahead
		// of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		setTheme(R.style.Theme_Launch_NoTitleBar);
		setContentView(R.layout.activity_image);
		
		
		init();
	}

	private void init() {
		Intent intent = getIntent();
		
		isTutorialMode = intent.hasExtra("org.openintents.extra.SHOW_CONTROL")
				&& intent.getBooleanExtra("org.openintents.extra.SHOW_CONTROL", false);
		
		if(isTutorialMode) {
			RelativeLayout ll = (RelativeLayout) findViewById(R.id.control);
			ll.setVisibility(View.VISIBLE);
			
			leftBtn = (ImageButton) findViewById(R.id.arrow_left);
			leftBtn.setVisibility(View.INVISIBLE);
			Button exitBtn = (Button) findViewById(R.id.arrow_exit);
			rightBtn = (ImageButton) findViewById(R.id.arrow_right);
			
			
			final View.OnClickListener leftArrowListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
						// Visibility is set for the page being moved to. Leaving page 1 reaches
						// the first page, so left hides; leaving the last page, e.g. page 4 of 5
						// files, brings right back.
						int current = mViewPager.getCurrentItem();
						if(current == 1)
							leftBtn.setVisibility(View.GONE);
						else if(mFiles != null && current == mFiles.size()-1) {
							rightBtn.setVisibility(View.VISIBLE);
						}
						
						mViewPager.setCurrentItem(current-1);
				}
			};
			
			leftBtn.setOnClickListener(leftArrowListener);
			
			exitBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ImageActivity.super.onBackPressed();
				}
			});
			
			final View.OnClickListener rightArrowListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Moving from size-2 (page 3 of 5 files) lands on the last page, so right
					// hides. Leaving page 0 brings left back.
					int current = mViewPager.getCurrentItem();
					if(mFiles != null && current == mFiles.size()-2) {
						rightBtn.setVisibility(View.GONE);
					}else if(current == 0) {
						leftBtn.setVisibility(View.VISIBLE);
					}
					
					mViewPager.setCurrentItem(current+1);
				}
			};
			rightBtn.setOnClickListener(rightArrowListener);
		}
		
		
		Uri pictureUri;

		String action = intent.getAction();

		// ACTION_SENDTO carries the picture in EXTRA_STREAM, and any other action uses the intent
		// data; PermissionImageActivity forwards it in the same way.
		if (Intent.ACTION_SENDTO.equals(action)) {
			pictureUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
		} else {
			pictureUri = intent.getData();
		}

		if (pictureUri == null) {
			exitWithCancelled();
			return;
		}
		
		this.currentPicture = FileFactory.instance(pictureUri, false, getContentResolver());
		
		// When FileFactory cannot build a file from the URI, convertSchemeContentToFile is tried
		// as a second way to resolve it.
		if(this.currentPicture == null) {
			ResolveIntentMessage result = convertSchemeContentToFile(pictureUri);
			if (result != null) {
				currentPicture = result.getFile();
			}
		}
		
		if (currentPicture == null) {
			exitWithCancelled();
			return;
		}

		pictureStubIv = (ImageView) findViewById(R.id.picture_stub);

		mFileNameTv = (TextView) findViewById(R.id.file_name);
		mTopLayout = (LinearLayout) findViewById(R.id.top);

		if (intent.hasExtra(EXTRA_PICTURE_TO_DELETE)) {
			mTopLayout.setVisibility(View.VISIBLE);
		}

		mNetworkStateTv = (TextView) findViewById(R.id.network_state);

		mViewPager = (ExtendedViewPager) findViewById(R.id.view_pager);

		ImageButton delBtn = (ImageButton) findViewById(R.id.picture_delete);
		ImageButton shareBtn = (ImageButton) findViewById(R.id.picture_share);

		delBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Taps are ignored until the list has loaded.
				if (mFiles == null) {
					return;
				}

				// With a single picture there is no other page to move to, so the file is deleted
				// by a background task and the viewer closes.
				if (mFiles.size() == 1) {
					new DeleteFileTask(mFiles.iterator().next()).execute();

					finish();

					return;
				}

				// Otherwise the viewer relaunches on a neighbour and passes the current picture
				// along as EXTRA_PICTURE_TO_DELETE. The neighbour is the previous image, or index
				// 1 when the current one is first: with [a, b, c], deleting a opens b and deleting
				// c also opens b.
				int currentPictureIndex = mFiles.indexOf(currentPicture);

				IFile nextOrPrevImage = mFiles.get(currentPictureIndex != 0 ? currentPictureIndex - 1 : 1);

				FileFactory.putMetadata(nextOrPrevImage);

				Intent intent = new Intent(ImageActivity.this, ImageActivity.class);
				intent.setData(nextOrPrevImage.getUri());

				intent.putExtra(EXTRA_PICTURE_TO_DELETE, currentPicture);

				startActivity(intent);

				finish();

			}
		});

		shareBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shares the picture currently shown, not the one the intent first opened.
				Utils.sendFile(new FileHolder(currentPicture, ImageActivity.this), ImageActivity.this);
			}
		});


	}

	@Override
	protected void onResume() {
		super.onResume();

		OttoBus.INSTANCE.register(this);

		// Null unless the launching intent carried a picture to delete.
		IFile picToDelete = getIntent().getParcelableExtra(EXTRA_PICTURE_TO_DELETE);

		if (currentPicture != null) {

			// Once the list has arrived, later resumes do not reload it.
			if (task == null) {
				task = new GetPicturesTask(currentPicture, picToDelete);

				task.execute();
			}
		} else {
			Toast.makeText(this, "Path to image is broken!", Toast.LENGTH_LONG).show();
			finish();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Clearing the adapter lets the pager drop the page views it holds for it.
		if (mViewPager != null) {
			mViewPager.setAdapter(null);
		}
	}

	private List<IFile> getPictures(IFile picture) {
		// Collects what Utils.searchIn finds for the picture under the Android-supported image
		// filter. It then orders the result by the sort field and direction saved in the options.
		Set<IFile> set = Utils.searchIn(picture, new CompositeFilter(OptionsFragment.getImageSupportedByAndroid()), false, 0);

		List<IFile> files = new ArrayList<>(set);

		Collections.sort(files, FileComparators.getForFile(OptionsFragment.getSortBy(this), OptionsFragment
				.getAscending(this)));

		return files;
	}

	@Override
	public void onTouchImageClick() {
		// In tutorial mode the top bar keeps its state.
		if(isTutorialMode) return;
		
		if (mTopLayout.getVisibility() == View.VISIBLE) {
			mTopLayout.setVisibility(View.INVISIBLE);
		} else {
			mTopLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Otto delivers this only while the activity is registered, between onResume and onPause. A
	 * null or empty list closes the viewer.
	 */
	@Subscribe public void onGetPicturesTaskComplete(final GetPicturesMessage getFilesTaskMessage) {
		mFiles = getFilesTaskMessage.getFiles();

		if (mFiles == null || mFiles.isEmpty()) {
			Toast.makeText(this, "There are no images to view!", Toast.LENGTH_LONG).show();
			finish();

			return;
		}

		final IFile currentPic = getFilesTaskMessage.getPictureFile();
		
		// Tutorial mode uses the files' natural order and always starts on the first one.
		// Otherwise it keeps the picture the task reports, or the first one, and orders the list
		// by the saved sort preferences.
		if(isTutorialMode) {
			Collections.sort(mFiles);
			currentPicture = mFiles.get(0);
		}else {
			currentPicture = currentPic != null ? currentPic : mFiles.get(0);
			
			int sortBy = OptionsFragment.getSortBy(this);
			boolean ascending = OptionsFragment.getAscending(this);
			
			Collections.sort(mFiles, FileComparators.getForFile(sortBy, ascending));

		}


		adapter = new TouchImageAdapter(mFiles, mNetworkStateTv, this);

		mViewPager.setAdapter(adapter);

		int position;
		if(isTutorialMode) position = 0;
		else position = mFiles.indexOf(currentPicture);

		// The placeholder is hidden once there are pages to show.
		pictureStubIv.setVisibility(View.INVISIBLE);

		mViewPager.setCurrentItem(position);

		adapter.setCurrentPosition(position);

		adapter.startImageLoading();

		// The listener is attached after the first page is set, so that first selection does not
		// pass through onPageSelected; its position was given to the adapter directly above.
		mViewPager.setOnPageChangeListener(new PageChangeListener(adapter));

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saves the picture shown and whether the top bar is open, for onRestoreInstanceState to
		// put back.
		outState.putParcelable(EXTRA_LAST_VIEWED_FILE, currentPicture);
		outState.putBoolean(EXTRA_SHOW_METADATA, mTopLayout.getVisibility() == View.VISIBLE);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// This runs after onCreate and before onResume. So init has already found mTopLayout, and
		// onResume loads the list around the last picture viewed rather than the one in the
		// intent.
		currentPicture = savedInstanceState.getParcelable(EXTRA_LAST_VIEWED_FILE);

		mTopLayout.setVisibility(savedInstanceState.getBoolean(EXTRA_SHOW_METADATA) ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	protected void onPause() {
		OttoBus.INSTANCE.unregister(this);

		// A list still loading would be posted while unregistered, so the task is dropped here
		// and created again in onResume.
		if (mFiles == null && task != null) {
			task.cancel(false);
			task = null;
		}

		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// Returns RESULT_OK with the last picture viewed in the FILE extra, and stops any pending
		// loads before closing.
		Intent intent = getResultIntent(Activity.RESULT_OK);

		if (currentPicture != null) {
			intent.putExtra("org.openintents.extra.FILE", currentPicture);
		}

		if (adapter != null) {
			adapter.cancelImageLoading();
		}

		if (task != null) {
			task.cancel(true);
		}

		super.onBackPressed();
	}


	@Override
	public void onAutoDismount() {
		// Acts only when Storages.isInsideOfStorage holds for the current picture. It then stops
		// the web server and all loads, announces AUTO_DISMOUNT and closes.
		if (currentPicture != null && Storages.isInsideOfStorage(currentPicture.getUri())) {
			SimpleWebServer.stopIfAlive();

			if (adapter != null) {
				adapter.cancelImageLoading();
			}

			if (task != null) {
				task.cancel(true);
			}
			// From API 33 the event goes through LocalBroadcastManager, which reaches only
			// receivers in this process. Earlier versions send it as a sticky broadcast, which
			// receivers registered later still get.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				LocalBroadcastManager
						.getInstance(this)
						.sendBroadcast(new Intent("com.selberen.bestcrypt.action.AUTO_DISMOUNT").setPackage(getPackageName()));
			else
				sendStickyBroadcast(new Intent("com.selberen.bestcrypt.action.AUTO_DISMOUNT").setPackage(getPackageName()));
			finish();
		}
	}

	private class PageChangeListener implements ViewPager.OnPageChangeListener {
		/**
		 * Held weakly so the listener does not keep the adapter alive; once the adapter is
		 * collected, page changes are ignored.
		 */
		private WeakReference<TouchImageAdapter> adapterWeak;

		public PageChangeListener(TouchImageAdapter adapter) {
			this.adapterWeak = new WeakReference<>(adapter);
		}

		@Override
		public void onPageSelected(int position) {
			TouchImageAdapter adapter = this.adapterWeak.get();

			if(adapter == null || mFiles == null){
				return;
			}

			adapter.setCurrentPosition(position);

			// Keeps currentPicture on the page shown, so delete, share and back act on it.
			currentPicture = mFiles.get(position);

			Clouds cloud = null;

			if (currentPicture instanceof ICloudFile) {
				cloud = ((ICloudFile) currentPicture).getCloud();
			}

			// The offline label is updated only for cloud or share files inside their source. For
			// any other file its visibility is left as it was.
			if (cloud != null && cloud.isInside(currentPicture.getUri())) {
				mNetworkStateTv.setVisibility(Connectivity.isConnectionPresent(ImageActivity.this) ? View.INVISIBLE : View.VISIBLE);
			} else if (currentPicture instanceof ShareFile && Shares.getInstance().isInside(currentPicture.getUri())) {
				mNetworkStateTv.setVisibility(Connectivity.isConnectionPresent(ImageActivity.this) ? View.INVISIBLE : View.VISIBLE);
			}
			
			// Applies the arrow rules to swipes as well. With 5 files: page 0 hides left, page 1
			// shows it, page 4 hides right and page 3 shows it.
			if(isTutorialMode) {
				if(position == 0) {
					leftBtn.setVisibility(View.GONE);
				}else if(position == 1) {
					leftBtn.setVisibility(View.VISIBLE);
				}
				if(position == mFiles.size()-1) {
					rightBtn.setVisibility(View.GONE);
				}else if(position == mFiles.size()-2) {
					rightBtn.setVisibility(View.VISIBLE);
				}
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			// Called repeatedly while scrolling. It shows the name of currentPicture, which
			// onPageSelected keeps up to date.
			mFileNameTv.setText(currentPicture.getName());

		}

		@Override
		public void onPageScrollStateChanged(int state) {
			System.out.println();
		}
	}


}
