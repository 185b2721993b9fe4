/*
 * Drives the app's name search under Robolectric: it builds a real folder tree in a temporary
 * folder, starts the main screen on it, and uses search() to replay what the system search UI
 * delivers to the searchable activity, returning the fragment that lists the hits. The first test
 * checks matching and what a tapped hit leads to, the second searches inside an encrypted
 * container, and the third calls SearchLoader directly. Results are compared as name lists sorted
 * without regard to case, so the order the loader produces does not matter.
 */
package com.selberen.bestcrypt.activity;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import com.selberen.bestcrypt.Host;
import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.activity.filemanager.FileManagerActivity;
import com.selberen.bestcrypt.file.FileFactory;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.local.PrimaryStorage;
import com.selberen.bestcrypt.fragment.SearchListFragment;
import com.selberen.bestcrypt.loader.SearchLoader;
import com.selberen.bestcrypt.provider.BookmarkJobTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Searching by name under the folder on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SearchableActivityTest {

    /**
     * JUnit makes a fresh directory for each test and deletes it afterwards, so trees built in one
     * test never show in another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();


    @Test
    public void searchFromTheMainScreen() throws Exception {
        File root = tmp.newFolder("storage");
        new File(root, "docs/sub").mkdirs();
        new File(root, "docs/ALPHAS").mkdirs();
        new File(root, "docs/Alpha.txt").createNewFile();
        new File(root, "docs/sub/alphabet.txt").createNewFile();
        new File(root, "docs/beta.txt").createNewFile();
        // This file lies above docs, so a search started from docs must not find it even though
        // its name holds "alpha".
        new File(root, "alpha_outside.txt").createNewFile();
        FileManagerActivity fma = (FileManagerActivity) Host.start(root);
        // The search root is the path bar's current folder when the query is made, so the test
        // enters docs first.
        BookmarkJobTest.tap(BookmarkJobTest.list(fma), "docs");

        SearchListFragment results = search(fma, "alpha");
        // Matching ignores case, takes substrings, includes folders (ALPHAS) and files in
        // subfolders (alphabet.txt), and leaves out beta.txt and the file above docs.
        assertEquals("[Alpha.txt, alphabet.txt, ALPHAS]", names(results));
        BookmarkJobTest.tap(results, "alphabet.txt");
        // Tapping a hit starts an intent rather than opening the file in place; the flags ask for
        // the existing main screen to be brought back instead of a new one being stacked.
        Intent open = shadowOf(results.getActivity()).getNextStartedActivity();
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, open.getFlags());
        // The shadow keeps the activity's controller in a private field; newIntent on it delivers
        // the intent to the running main screen through onNewIntent.
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(fma), "controller");
        controller.newIntent(open);
        Host.settle();
        // After the hit is delivered, the path bar stands in the hit's parent folder, docs/sub,
        // not in docs.
        assertEquals(new File(root, "docs/sub").getAbsolutePath(), fma.getPathBar().getCurrentDirectory().getAbsolutePath());

        results = search(fma, "gamma");
        assertEquals("[]", names(results));
        // With no hits the adapter is empty and the fragment shows its empty-text view.
        assertEquals(View.VISIBLE, results.getView().findViewById(R.id.empty_text).getVisibility());
    }

    @Test
    public void searchInsideAnOpenContainer() throws Exception {
        FileManagerActivity fma = (FileManagerActivity) Host.start(tmp.newFolder("storage"));
        // The container is made through the shared BookmarkJobTest helper, and the folder and file
        // are then created inside it through IFile, so they exist only in the container.
        IFile container = BookmarkJobTest.createArchive(fma, "box");
        IFile folder = FileFactory.getFile(container, "notes");
        folder.mkdir();
        FileFactory.getFile(folder, "secret.txt").createNewFile();
        // The upper-case query still finds secret.txt one folder deep inside the container.
        assertEquals("[secret.txt]", names(search(fma, "SECRET")));
    }

    /** SearchLoader's rules: without a query only files; under the sync folder every file; no root, nothing. */
    @Test
    public void searchLoaderRules() throws Exception {
        File root = tmp.newFolder("storage");
        new File(root, "docs/sub").mkdirs();
        new File(root, "docs/sub/c.txt").createNewFile();
        FileManagerActivity fma = (FileManagerActivity) Host.start(root);
        IFile docs = FileFactory.getDirectory(PrimaryStorage.getPrimaryStorageRoot(), "docs");
        // With a null query the folder sub is left out while the nested c.txt is listed.
        assertEquals("[c.txt]", names(new SearchLoader(fma, docs, null).loadInBackground()));
        // With a query, folders are listed too and case is ignored: "SU" finds sub, and c.txt does
        // not match.
        assertEquals("[sub]", names(new SearchLoader(fma, docs, "SU").loadInBackground()));

        IFile sync = FileFactory.getDirectory(PrimaryStorage.getDefaultSyncDir(), "Dropbox"); // a cloud's mirrors
        sync.mkdir();
        FileFactory.getFile(sync, "mirror.jbc").createNewFile();
        // "no such name" matches no part of mirror.jbc, yet the file is listed because it lies
        // under the sync folder.
        assertEquals("[mirror.jbc]", names(new SearchLoader(fma, sync, "no such name").loadInBackground()));
        // c.txt would match "c", but a null root gives an empty list.
        assertEquals("[]", names(new SearchLoader(fma, null, "c").loadInBackground()));
    }

    /**
     * Plays the system search UI: the main screen asks for it with its menu, and the query comes
     * to the activity its manifest names as searchable, with the folder the app hands over.
     */
    private static SearchListFragment search(FileManagerActivity fma, String query) throws Exception {
        // Clicking the menu item must open the system search dialog; the assertion reads
        // SearchManager's private mSearchDialog field by reflection.
        shadowOf(fma).clickMenuItem(R.id.menu_search);
        assertNotNull(ReflectionHelpers.getField(fma.getSystemService(Context.SEARCH_SERVICE), "mSearchDialog"));
        ActivityInfo info = fma.getPackageManager().getActivityInfo(fma.getComponentName(), PackageManager.GET_META_DATA);
        // The searchable activity's class name comes from the main screen's default_searchable
        // meta-data and is joined onto the package name below, so this only works while the
        // meta-data holds a name relative to the package.
        String searchable = info.metaData.getString("android.app.default_searchable");
        Bundle appData = new Bundle();
        // The current folder goes in the app-data bundle under the OpenIntents key; this bundle is
        // what makes the search start in that folder.
        appData.putParcelable("org.openintents.extra.SEARCH_INIT_PATH", fma.getPathBar().getCurrentDirectory());
        Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query).putExtra(SearchManager.APP_DATA, appData)
                .setComponent(new ComponentName(fma, fma.getPackageName() + searchable));
        // setup() runs the activity through create, start and resume, and Host.settle then lets
        // the loader finish before the fragment is read.
        SearchableActivity activity = Robolectric.buildActivity(SearchableActivity.class, intent).setup().get();
        Host.settle();
        return (SearchListFragment) activity.getFragmentManager().findFragmentByTag(SearchListFragment.FRAGMENT_TAG_SEARCH);
    }

    private static String names(SearchListFragment results) {
        return names(results.getAdapter().getItems());
    }

    private static String names(List<IFile> files) {
        List<String> names = new ArrayList<>();
        for (IFile file : files) {
            names.add(file.getName());
        }
        // Case-insensitive sorting fixes the expected text: "alpha." sorts before "alphab" because
        // '.' comes before 'b', which gives Alpha.txt, alphabet.txt, ALPHAS.
        java.util.Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        return names.toString();
    }
}
