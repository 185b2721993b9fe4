/*
 * A Robolectric test that drives ContainerScreen over a temporary folder. It creates two
 * containers, opens one, then switches the navigation drawer to My storages and to Open storages,
 * and checks that the OrphanedListFragment shown lists the containers and opens them on a tap. The
 * until calls poll until the asynchronous opening and listing have happened. drawer finds a group
 * by its view's tag and clicks it like a user.
 */
package com.selberen.bestcrypt.fragment;

import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.selberen.bestcrypt.Host;
import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.adapter.navdrawer.NavigationGroups;
import com.selberen.bestcrypt.crypt.Storages;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.selberen.bestcrypt.fragment.ContainerScreen.PASSWORD;
import static com.selberen.bestcrypt.fragment.ContainerScreen.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The drawer's My storages and Open storages lists: what they list, and a tap that opens. */
@RunWith(RobolectricTestRunner.class)
public class OrphanedListFragmentTest {

    /**
     * A fresh folder for each test, removed by JUnit afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ContainerScreen screen;

    @After
    public void finish() {
        // screen stays null when start threw, so there is nothing to finish then.
        if (screen != null) screen.finish();
    }

    @Test
    public void myStoragesAndOpenStoragesListAndOpenOnTap() throws Exception {
        screen = new ContainerScreen(folder.getRoot()).start(false);
        screen.container("first.jbc");
        screen.container("second.jbc");
        screen.open("second.jbc", PASSWORD);
        // Waits for exactly one open storage, the second container, before switching the drawer.
        until(() -> Storages.getOpenStoragesNumber() == 1 && screen.inside());

        drawer(NavigationGroups.GROUP_EXISTING_STORAGES);
        // My storages lists both containers, including first.jbc, which is not open.
        until(() -> screen.list() instanceof OrphanedListFragment && screen.item("first.jbc") != null
                && screen.item("second.jbc") != null);
        // first.jbc is closed, so the tap asks for its password before it enters the container.
        screen.tap("first.jbc");
        until(() -> screen.passwordDialog() != null);
        ContainerScreen.fill(screen.passwordDialog(), R.id.edit_text, PASSWORD);
        ContainerScreen.ok(screen.passwordDialog());
        // The count rises to two because second.jbc stays open while first.jbc opens.
        until(() -> Storages.getOpenStoragesNumber() == 2 && screen.inside());
        assertEquals("first.jbc", screen.fma.getPathBar().getCurrentDirectory().getName());

        drawer(NavigationGroups.GROUP_OPEN_STORAGES);
        // Open storages now has one row for each open container.
        until(() -> screen.list() instanceof OrphanedListFragment && screen.count() == 2);
        // The assertion message is the row text itself, so a failure shows what the row said.
        assertTrue(screen.row("second.jbc"), screen.row("second.jbc").contains("5 B/"));
        // second.jbc is already open, so this tap enters it without a password dialog.
        screen.tap("second.jbc");
        until(() -> screen.inside() && screen.item("hello.txt") != null);
        assertEquals("second.jbc", screen.fma.getPathBar().getCurrentDirectory().getName());
    }

    /** A tap on the drawer group. */
    private void drawer(NavigationGroups group) {
        ExpandableListView list = (ExpandableListView) screen.fma.findViewById(R.id.list_expandable_left);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            // Each group view is built fresh with a null convertView just to read its tag, which
            // is compared by identity.
            View view = adapter.getGroupView(g, false, null, list);
            if (view.getTag() == group) {
                // performItemClick on an ExpandableListView takes a flat list position, so the
                // group index is packed and then converted to one.
                list.performItemClick(view, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)), 0);
                Host.settle();
                return;
            }
        }
        throw new AssertionError(group + " is not in the drawer");
    }
}
