/*
 * Two Robolectric tests of ImageActivity. The first builds a container holding two decodable
 * pictures, a three-byte c.png and a text file, opens a.png from the main list, and then swipes,
 * zooms, shows the damaged picture, shares and deletes. The second opens the tutorial pager from
 * the drawer's tutorial group and steps through it with its arrow controls. The helpers work on
 * the ExtendedViewPager's children: page finds the child laid out at a page's offset, pixel
 * samples its bitmap, and drag and tap feed it synthetic MotionEvent sequences.
 */
package com.selberen.bestcrypt.imageviewer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;

import com.selberen.bestcrypt.Host;
import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.Viewers;
import com.selberen.bestcrypt.adapter.navdrawer.NavDrawerExpandableListAdapter;
import com.selberen.bestcrypt.adapter.navdrawer.NavigationGroups;
import com.selberen.bestcrypt.crypt.Storage;
import com.selberen.bestcrypt.file.container.NativeFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The image viewer, opened by tapping a picture inside a container in the main screen's list.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void showsSwipesZoomsSharesAndDeletes() throws Exception {
        Activity main = Host.start(folder.getRoot());
        // c.png holds only the bytes 1, 2, 3, so it cannot be decoded as a picture; notes.txt
        // checks that text files are left out.
        Storage storage = Viewers.container(main, folder.getRoot(), "photos.jbc", "a.png", Viewers.png(Color.RED),
                "b.png", Viewers.png(Color.BLUE), "c.png", new byte[] {1, 2, 3}, "notes.txt", "x".getBytes());
        Viewers.tap(main, "photos.jbc");
        Viewers.tap(main, "a.png");
        // Host.follow yields the activity that main started, here the viewer.
        ImageActivity viewer = (ImageActivity) Host.follow(main);

        ExtendedViewPager pager = viewer.findViewById(R.id.view_pager);
        assertEquals(3, pager.getAdapter().getCount()); // the folder's pictures, not its text file
        assertEquals(0, pager.getCurrentItem());
        // The first page is a.png, drawn in red.
        assertEquals(Color.RED, pixel(page(pager, 0)));

        // swipe to the left: the next picture
        drag(pager, 250, 20);
        // A drag of 230 pixels to the left moves the pager from page 0 to page 1.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(Color.BLUE, pixel(page(pager, 1)));

        // double tap zooms the picture in, so a drag moves the picture instead of the pager
        TouchImageView image = page(pager, 1);
        tap(image, 100, 100, 0);
        // The second tap starts 120 ms after the first, inside the platform's double-tap timeout,
        // so the two taps form a double tap.
        tap(image, 100, 100, 120);
        // Only a zoomed picture reaches past the right edge and can scroll that way.
        assertTrue(image.canScrollHorizontally(1));

        // the damaged picture keeps the stub and the viewer stays
        pager.setCurrentItem(2);
        Host.settle();
        assertFalse(viewer.isFinishing());
        // The stub is recognised by the resource id its drawable was created from, read through
        // the drawable's shadow.
        assertEquals(R.drawable.stub_image, shadowOf(page(pager, 2).getDrawable()).getCreatedFromResId());

        // share: the receiving app reads the decrypted picture
        pager.setCurrentItem(1);
        Host.settle();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("image/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(viewer.getPackageManager()).addActivityIfNotPresent(new ComponentName("org.example.share", "Receive"));
        shadowOf(viewer.getPackageManager()).addIntentFilterForActivity(new ComponentName("org.example.share", "Receive"), filter);
        viewer.findViewById(R.id.picture_share).performClick();
        // Sharing starts a chooser; the send intent rides in EXTRA_INTENT, and its EXTRA_STREAM
        // holds the picture's URI.
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The bytes read through the URI must equal the original blue PNG, that is, the decrypted
        // content.
        assertArrayEquals(Viewers.png(Color.BLUE), Viewers.provided(viewer, stream));

        // delete: b.png leaves the container and the viewer restarts on its neighbour
        viewer.findViewById(R.id.picture_delete).performClick();
        // Deleting starts a new ImageActivity and finishes the old one.
        ImageActivity next = (ImageActivity) Host.follow(viewer);
        assertTrue(viewer.isFinishing());
        assertFalse(new NativeFile(storage.getRootNativeFile(), "b.png").exists());
        ExtendedViewPager nextPager = next.findViewById(R.id.view_pager);
        // a.png and c.png are left, and the viewer shows a.png, which is red.
        assertEquals(2, nextPager.getAdapter().getCount());
        assertEquals(Color.RED, pixel(page(nextPager, nextPager.getCurrentItem())));
    }

    @Test
    public void tutorialFromTheDrawer() throws Exception {
        Activity main = Host.start(folder.getRoot());
        File copied = new File(main.getFilesDir(), "tutorial/tutorial_storage_files/page2.png");
        for (int i = 0; i < 100 && !copied.exists(); i++) Host.settle(); // AppContext copies the assets at start

        ExpandableListView drawer = main.findViewById(R.id.list_expandable_left);
        NavDrawerExpandableListAdapter adapter = (NavDrawerExpandableListAdapter) drawer.getExpandableListAdapter();
        int group = adapter.getGroupPosition(NavigationGroups.GROUP_TUTORIAL);
        drawer.expandGroup(group);
        // Child index 1 of the tutorial group; its flat position is derived from the packed child
        // position, as performItemClick needs.
        int flat = drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, 1));
        drawer.performItemClick(adapter.getChildView(group, 1, false, null, drawer), flat, 0);
        ImageActivity tutorial = (ImageActivity) Host.follow(main);

        ExtendedViewPager pager = tutorial.findViewById(R.id.view_pager);
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.control).getVisibility());
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        // On the first page the left arrow is hidden but keeps its space (INVISIBLE); on the last
        // page the right arrow is GONE.
        assertEquals(View.INVISIBLE, tutorial.findViewById(R.id.arrow_left).getVisibility());
        tutorial.findViewById(R.id.arrow_right).performClick();
        Host.settle();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.GONE, tutorial.findViewById(R.id.arrow_right).getVisibility());
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.arrow_left).getVisibility());
        tutorial.findViewById(R.id.arrow_exit).performClick();
        // The exit arrow finishes the tutorial activity.
        assertTrue(tutorial.isFinishing());
    }

    private static TouchImageView page(ExtendedViewPager pager, int position) {
        // Children are not kept in page order, so a page is found by its left edge: page n sits at
        // n × pager width, for example page 2 at 960 when the width is 480. A page that has no
        // child yet fails the test.
        for (int i = 0; i < pager.getChildCount(); i++) {
            TouchImageView view = (TouchImageView) pager.getChildAt(i);
            if (view.getLeft() == position * pager.getWidth()) {
                return view;
            }
        }
        throw new AssertionError("no page " + position);
    }

    private static int pixel(TouchImageView view) {
        // Casts to BitmapDrawable, so it only works on pages that hold a decoded picture, not the
        // stub.
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Samples the centre pixel, for example (50, 50) for a 100 × 100 bitmap.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static void drag(android.view.View view, float from, float to) {
        long t = SystemClock.uptimeMillis();
        // All events share one down time; y stays at 100 and only x moves.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 100, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves 10 ms apart step x linearly. From 250 to 20, step 3 is at 250 + (20 − 250)
            // × 3 / 10 = 181.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, 100, 0));
        }
        // The up event comes 110 ms after the down, at the target x.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, to, 100, 0));
        Host.settle();
    }

    private static void tap(android.view.View view, float x, float y, long offset) {
        // offset shifts the whole gesture in time, so two calls with offsets 0 and 120 give two
        // taps 120 ms apart.
        long t = SystemClock.uptimeMillis() + offset;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
    }
}
