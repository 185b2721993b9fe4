/*
 * Runs the app's settings screen and also serves the rest of the app as a static layer over the
 * default SharedPreferences. onCreate inflates the preference XML, removes the removable-storage
 * and write-permission rows that do not apply to the running SDK level, and fills in row
 * summaries. It then registers a change listener that refreshes summaries, broadcasts theme
 * changes, records removable volume names and rebuilds file-association data. The static getters
 * and setters each read or write a single key, and every setter commits synchronously. File
 * associations are stored as a string set of "extension||ordinal" entries, which getExtensionsMap
 * parses back into an extension-to-PlayerTypes map.
 */
package com.selberen.bestcrypt.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.selberen.bestcrypt.AppContext;
import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.activity.OptionsActivity;
import com.selberen.bestcrypt.crypt.Storages;
import com.selberen.bestcrypt.file.FileFactory;
import com.selberen.bestcrypt.file.FileHolder;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.local.PrimaryStorage;
import com.selberen.bestcrypt.file.removable.SecondaryCards;
import com.selberen.bestcrypt.misc.Themer;
import com.selberen.bestcrypt.util.UriComponents;
import com.selberen.bestcrypt.util.Utils;
import com.selberen.bestcrypt.view.CustomListPreference;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Also acts as the long-click listener for its own preference list, which onCreateView installs on
 * the ListView.
 */
public class OptionsFragment extends PreferenceFragment implements AdapterView.OnItemLongClickListener {

    /**
     * Separates the extension from the PlayerTypes ordinal in each stored association entry, so
     * "mp3||0" means mp3 is opened with INTERNAL; getExtensionsMap splits at the first occurrence.
     */
    private static final String DELIMITER = "||";

    public static final String FRAGMENT_TAG_OPTIONS = "options_fragment";

    /**
     * These strings are the SharedPreferences keys. Those bound to rows in the preference XML must
     * match its keys exactly, because findPreference and the change listener's switch look rows up
     * by these values.
     */
    private static final String PREFS_DEFAULTSTORAGETYPE = "defaultstoragetype";
    private static final String PREFS_SORTBY = "sortby";
    private static final String PREFS_ASCENDING = "ascending";
    /**
     * The singular auto-open keys hold one boolean and one serialized URI. The plural keys below
     * hold a boolean and a string set of serialized URIs, and the settings row works only with the
     * plural pair.
     */
    private static final String PREFS_AUTOOPENSTORAGE = "autoopenstorage";
    private static final String PREFS_AUTOOPENSTORAGEPATH = "autoopenstoragepath";
    private static final String PREFS_AUTOOPENSTORAGES = "autoopenstorages";
    private static final String PREFS_AUTOOPENSTORAGEPATHS = "autoopenstoragepaths";
    private static final String PREFS_SHOWFIRSTRUNDIALOG = "showfirstrundialog";
    private static final String PREFS_SHOWINAPPROPRIATELYCLOSEDDIALOG = "showinappropriatelycloseddialog";
    private static final String PREFS_SHOWGOOGLECLOUDWARNINGDIALOG = "showgooglecloudwarningdialog";
    private static final String PREFS_SHOWCHANGEREMOVABLEROOTDIALOG = "showchangeremovablerootdialog";
    private static final String PREFS_DEFAULTPICKFILEPATH = "defaultpickfilepath";
    private static final String PREFS_DISPLAYHIDDENFILES = "displayhiddenfiles";
    private static final String PREFS_DISPLAYCLOUDTHUMBNAILS = "displaycloudthumbnails";
    private static final String PREFS_CLEARONEXIT = "clearonexit";
    private static final String PREFS_AUTOSAVEMODE = "autosavemode";
    private static final String PREFS_SHOWREADONLYDIALOG = "showreadonlydialog";
    private static final String PREFS_SHOWREADONLYSTORAGEATTRIBUTEDIALOG = "showreadonlystorageattributedialog";
    private static final String PREFS_MEDIASCAN = "mediascan";
    private static final String PREFS_SYNCHRONIZEDSIZE = "synchronizedsize";
    private static final String PREFS_SPECIFYREMOVABLESTORAGESD = "specifyremovablestoragesd";
    private static final String PREFS_SPECIFYREMOVABLESTORAGESDKITKAT = "specifyremovablestoragesdkitkat";
    private static final String PREFS_SPECIFYREMOVABLESTORAGEUSB = "specifyremovablestorageusb";
    private static final String PREFS_SPECIFYREMOVABLESTORAGEUSBKITKAT = "specifyremovablestorageusbkitkat";
    private static final String PREFS_AUTODISMOUNTTIME = "autodismounttime";
    private static final String PREFS_THEME = "themeindex";
    private static final String PREFS_CLEARWRITEPERMISSION = "clearwritepermission";
    private static final String PREFS_FILE_ASSOCIATION = "fileassociation";
    private static final String PREFS_FILE_EXTENSION = "fileextensionset";
    private static final String PREFS_USEINTERNALVIEWER = "useinternalviewer";
    private static final String PREFS_SYNCWIFI = "syncwifionly";
    /**
     * Holds the "nature_parameter" query value of the last opened folder, as written by
     * saveLastFolderNature.
     */
    private static final String PREFS_LAST_OPEN_FOLDER_NATURE = "lastopenfoldernature";
    private static final String PREFS_PICTUREBUFFERSIZE = "picturebuffersize";
    private static final String PREFS_UNLIMITEDSTORAGESIZE = "unlimitedstoragesize";

    /**
     * Extensions the built-in viewer can open, grouped by media kind; the static block below
     * merges them into one list.
     */
    private final static String[] INTERNALLY_SUPPORTED_TEXT_EXTENSIONS = new String[] {"txt", "csv", "xml"};
    private final static String[] INTERNALLY_SUPPORTED_PICTURES_EXTENSIONS = new String[] {"jpg", "jpeg", "png", "gif", "bmp", "webp"};
    private final static String[] INTERNALLY_SUPPORTED_AUDIO_EXTENSIONS = new String[] {"ogg", "flac", "mp3", "wav", "aac", "amr", "mid", "midi"};
    private final static String[] INTERNALLY_SUPPORTED_VIDEO_EXTENSIONS = new String[] {"3gp", "3gpp", "mp4", "webm"};

    /**
     * Flat list that decides whether an extension counts as internally viewable. Lookups are exact
     * and case-sensitive, so "JPG" does not match "jpg".
     */
    private final static List<String> internallySupportedExtensionList = new ArrayList<>();

    static {
        // Appends the four groups in the order text, pictures, audio, video; the groups share no
        // extension, so the list holds no duplicates.
        for (String[] arr : new String[][] {INTERNALLY_SUPPORTED_TEXT_EXTENSIONS
                , INTERNALLY_SUPPORTED_PICTURES_EXTENSIONS
                , INTERNALLY_SUPPORTED_AUDIO_EXTENSIONS
                , INTERNALLY_SUPPORTED_VIDEO_EXTENSIONS}) {
            internallySupportedExtensionList.addAll(Arrays.asList(arr));
        }
    }

    /**
     * Returns the saved associations filtered by viewer support. With internal true it keeps only
     * extensions in the internal list; with false it keeps only the others. For example, saved
     * {txt→EXTERNAL_OVER_STREAM, doc→EXTERNAL_OVER_HTTP} gives {txt} for true and {doc} for false.
     */
    private static Map<String, PlayerTypes> getExtensionsMap(boolean internal, Context context) {
        Map<String, PlayerTypes> result = getExtensionsMap(context);
        Iterator<Map.Entry<String, PlayerTypes>> iterator = result.entrySet().iterator();
        while (iterator.hasNext()) {
            // Removes the entry when its membership differs from the requested flag, going through
            // the iterator so the map can change during the walk.
            if (internal != internallySupportedExtensionList.contains(iterator.next().getKey()))
                iterator.remove();
        }
        return result;
    }

    /**
     * Fallback values are returned only from the string-parsing branches of the getters below. The
     * idle time is used when the stored string is empty, and the two sizes are used when it is
     * empty or "0".
     */
    private static int defaultIdleTimeInMin = -1;
    private static int defaultBufferSizeInMB = 1;
    private static int defaultSynchronizedSizeInMB = 5;
    /**
     * Maps a preference key to the string resource that onItemLongClick shows as an explanation;
     * only keys entered in the static block below have text.
     */
    private static final Map<String, Integer> explanationMap = new HashMap<>();
    /**
     * Keys for which isRefreshNecessary reports true; the caller decides what to refresh when one
     * of them changes.
     */
    private static final Set<String> refreshMandatoryKeys = new HashSet<>(Arrays.asList(PREFS_SORTBY,
            PREFS_ASCENDING,
            PREFS_DISPLAYHIDDENFILES,
            PREFS_DISPLAYCLOUDTHUMBNAILS,
            PREFS_SYNCWIFI,
            PREFS_THEME,
            PREFS_MEDIASCAN));
    /**
     * Extensions for which isMoovExtension returns true: the video list except webm.
     */
    private static final Set<String> moovExtensions = new HashSet<>(Arrays.asList("3gp", "mp4", "3gpp"));
    /**
     * The hosting activity, set in onAttach and cleared in onDetach. It stays null when the host
     * is not an OptionsActivity, because the failed cast is swallowed, and the dialog calls below
     * go through it.
     */
    private OptionsActivity oa;

    static {
        // Populated once at class load; the two SD keys share one text, as do the two USB keys,
        // because each pair is two ways of picking the same storage.
        explanationMap.put(PREFS_SORTBY, R.string.explanation_sort_by);
        explanationMap.put(PREFS_DEFAULTSTORAGETYPE, R.string.explanation_default_storage_type);
        explanationMap.put(PREFS_ASCENDING, R.string.explanation_ascending);
        explanationMap.put(PREFS_AUTOOPENSTORAGES, R.string.explanation_auto_open_storage);

        explanationMap.put(PREFS_SPECIFYREMOVABLESTORAGESD, R.string.explanation_specify_removable_storage_sd);
        explanationMap.put(PREFS_SPECIFYREMOVABLESTORAGESDKITKAT, R.string.explanation_specify_removable_storage_sd);
        explanationMap.put(PREFS_SPECIFYREMOVABLESTORAGEUSB, R.string.explanation_specify_removable_storage_usb);
        explanationMap.put(PREFS_SPECIFYREMOVABLESTORAGEUSBKITKAT, R.string.explanation_specify_removable_storage_usb);
        explanationMap.put(PREFS_CLEARWRITEPERMISSION, R.string.explanation_clear_write_permission);

        explanationMap.put(PREFS_USEINTERNALVIEWER, R.string.explanation_internal_viewer);
        explanationMap.put(PREFS_FILE_ASSOCIATION, R.string.explanation_file_association);

        explanationMap.put(PREFS_AUTODISMOUNTTIME, R.string.explanation_auto_dismount);
        explanationMap.put(PREFS_SYNCHRONIZEDSIZE, R.string.explanation_synchronized_size);
        explanationMap.put(PREFS_AUTOSAVEMODE, R.string.explanation_auto_save);

        explanationMap.put(PREFS_SYNCWIFI, R.string.explanation_sync_wifi);

        explanationMap.put(PREFS_THEME, R.string.explanation_theme);

        explanationMap.put(PREFS_MEDIASCAN, R.string.explanation_mediascan);
        explanationMap.put(PREFS_DISPLAYHIDDENFILES, R.string.explanation_hidden_files);
        explanationMap.put(PREFS_DISPLAYCLOUDTHUMBNAILS, R.string.explanation_cloud_thumbnails);
        explanationMap.put(PREFS_CLEARONEXIT, R.string.explanation_clear_on_exit);

        explanationMap.put(PREFS_PICTUREBUFFERSIZE, R.string.explanation_picture_buffer_size);

        explanationMap.put(PREFS_UNLIMITEDSTORAGESIZE, R.string.explanation_unlimited_storage_size);
    }

    /**
     * Captures the host on API levels that deliver the Context overload.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            this.oa = (OptionsActivity) context;
        } catch (ClassCastException e) {}
    }

    /**
     * On API 23 and above, the platform's onAttach(Context) also calls this overload, and oa is
     * already set, so the cast runs here only on older levels, where this is the sole attach
     * callback.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                this.oa = (OptionsActivity) activity;
            } catch (ClassCastException e) {}
        }
    }

    @Override
    public void onDetach() {
        // Drops the reference so the fragment does not keep the detached activity alive.
        super.onDetach();
        this.oa = null;
    }

    /**
     * True when any of the four category checks accepts the MIME type.
     */
    public static boolean isMimeTypeSupportedByAndroid(String mimeType) {
        return isTextSupportedByAndroid(mimeType)
                || isImageSupportedByAndroid(mimeType)
                || isAudioSupportedByAndroid(mimeType)
                || isVideoSupportedByAndroid(mimeType);
    }

    /**
     * "markdown" and "md" are accepted as text subtypes, although the internal text extension list
     * has only txt, csv and xml.
     */
    public static boolean isTextSupportedByAndroid(String mimeType) {
        return isSupportedByAndroid(mimeType,
                "text/",
                new String[] {"plain", "csv", "xml", "comma-separated-values", "markdown", "md"});
    }

    public static boolean isImageSupportedByAndroid(String mimeType) {
        return isSupportedByAndroid(mimeType,
                "image/",
                new String[] {"jpeg", "png", "gif", "bmp", "webp"});
    }

    /**
     * Ogg and FLAC are also accepted under the application/ prefix, so "application/ogg" counts as
     * audio.
     */
    public static boolean isAudioSupportedByAndroid(String mimeType) {
        return isSupportedByAndroid(mimeType,
                "audio/",
                new String[] {"mpeg", "x-wav", "midi", "amr", "x-aac"})
                || isSupportedByAndroid(mimeType,
                "application/",
                new String[] {"ogg", "x-flac"});
    }

    public static boolean isVideoSupportedByAndroid(String mimeType) {
        return isSupportedByAndroid(mimeType,
                "video/",
                new String[] {"3gpp", "mp4", "webm"});
    }

    /**
     * Matches when the type starts with the prefix and ends with any listed suffix. The suffix
     * test is endsWith, so "text/x-markdown" matches "markdown" and "audio/x-midi" matches "midi",
     * while "image/svg+xml" fails because it lacks the "text/" prefix. The loop keeps going after
     * a hit, but the OR result is the same.
     */
    public static boolean isSupportedByAndroid(String mimeType, String startsWith, String endsWith[]) {
        if (mimeType.startsWith(startsWith)) {
            boolean isMimeSupported = false;
            for (String str: endsWith) {
                isMimeSupported |= mimeType.endsWith(str);
            }
            return isMimeSupported;
        }
        return false;
    }

    /**
     * Returns the static array itself, so callers must not modify it; doing so would change the
     * internal picture list for everyone.
     */
    public static String[] getImageSupportedByAndroid() {
        return INTERNALLY_SUPPORTED_PICTURES_EXTENSIONS;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The XML must be inflated first, because every findPreference call below depends on it.
        addPreferencesFromResource(R.xml.preferences);

        // The default shared preferences: the same store that the static accessors use and that
        // the preference rows persist into.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final CheckBoxPreference autoopenstoragePref = (CheckBoxPreference)findPreference(PREFS_AUTOOPENSTORAGES);
        // Disables the auto-open row when no URI set is stored, since there is nothing to open;
        // addAutoOpenStorageUri elsewhere is what creates the set.
        if (!prefs.contains(PREFS_AUTOOPENSTORAGEPATHS)) {
            autoopenstoragePref.setEnabled(false);
        }
        // The checkbox toggles before this listener runs, so isChecked() already holds the new
        // state. Unchecking disables the row and deletes the stored URI set, which means the row
        // cannot be re-checked until a path is added again. Returning false leaves the click
        // unconsumed.
        autoopenstoragePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (!(((CheckBoxPreference)preference).isChecked())) {
                    preference.setEnabled(false);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.remove(PREFS_AUTOOPENSTORAGEPATHS);
                    editor.commit();
                }
                return false;
            }
        });

        // Fills the auto-open row summary with the first stored path, plus a count of any others.
        setAutoOpenStoragePaths(getActivity());

        // Registered here and unregistered in onDestroy, so the listener lives exactly as long as
        // the fragment.
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);

        // Shows the currently selected label instead of a static description.
        changeListPreferenceSummaryToCurrentValue((ListPreference)findPreference(PREFS_SORTBY));
        changeListPreferenceSummaryToCurrentValue((ListPreference)findPreference(PREFS_THEME));

        // Sets the association row's summary, enabled state and click handler from the extensions
        // currently saved.
        setFileAssociation(getEntries(getActivity()));
        setClearWritePermission();

        // There are three cases for USB. From API 30 (R) both rows go away. Where SecondaryCards
        // reports Lollipop or higher, the list row goes and the other row opens the system folder
        // picker, with the result returning to OptionsActivity under REQUEST_CODE_USB_ACCESS.
        // Otherwise the list row stays and its entries are prepared.
        Preference specifyUsbKitKatPref =
                (Preference)findPreference(PREFS_SPECIFYREMOVABLESTORAGEUSBKITKAT);
        final CustomListPreference specifyUsbPref =
                (CustomListPreference)findPreference(PREFS_SPECIFYREMOVABLESTORAGEUSB);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            removePreference(specifyUsbPref);
            removePreference(specifyUsbKitKatPref);
        } else if (SecondaryCards.isLollipopAndHigher()) {
            removePreference(specifyUsbPref);
            specifyUsbKitKatPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    // Sets the picker's SHOW_ADVANCED extra, which asks it to list advanced
                    // storage roots too.
                    intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
                    // Goes through Utils.startActivityForResultAfterCheck rather than starting the
                    // picker directly; the activity, not this fragment, receives the result.
                    Utils.startActivityForResultAfterCheck(getActivity(),
                            intent,
                            OptionsActivity.REQUEST_CODE_USB_ACCESS);
                    return false;
                }
            });
        } else {
            removePreference(specifyUsbKitKatPref);
            specifyUsbPref.prepareEntries();
            // getEntry() is null when nothing is stored or the stored value matches no prepared
            // entry, so the summary shows "not assigned" instead of going blank.
            if (specifyUsbPref.getEntry() == null)
                specifyUsbPref.setSummary(R.string.not_assigned);
            else
                changeListPreferenceSummaryToCurrentValue(specifyUsbPref);
        }

        // Same three-way SDK split as the USB rows, here for the SD card, using
        // REQUEST_CODE_SD_ACCESS.
        Preference specifySdKitKatPref =
                (Preference)findPreference(PREFS_SPECIFYREMOVABLESTORAGESDKITKAT);
        final CustomListPreference specifySdPref =
                (CustomListPreference)findPreference(PREFS_SPECIFYREMOVABLESTORAGESD);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            removePreference(specifySdPref);
            removePreference(specifySdKitKatPref);
        } else if (SecondaryCards.isLollipopAndHigher()) {
            removePreference(specifySdPref);
            specifySdKitKatPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
                    Utils.startActivityForResultAfterCheck(getActivity(),
                            intent,
                            OptionsActivity.REQUEST_CODE_SD_ACCESS);
                    return false;
                }
            });
        } else {
            removePreference(specifySdKitKatPref);
            specifySdPref.prepareEntries();
            if (specifySdPref.getEntry() == null) {
                specifySdPref.setSummary(R.string.not_assigned);
            } else {
                changeListPreferenceSummaryToCurrentValue(specifySdPref);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Undoes the registration from onCreate before the fragment is torn down, so later
        // preference writes no longer reach this fragment.
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);

        super.onDestroy();
    }

    /**
     * Reacts to any write to the default preferences while the fragment exists, whether it comes
     * from these rows or from the static setters called elsewhere.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {

                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    // Changes can arrive while the fragment is not attached. The branches need
                    // getActivity() and findPreference, so such changes are ignored.
                    if (!isAdded())
                        return;

                    switch(key) {
                        case PREFS_SORTBY:
                        case PREFS_THEME: {
                            // Shared by both keys; only the theme key goes on to send a local
                            // broadcast, addressed to this app's package.
                            changeListPreferenceSummaryToCurrentValue((ListPreference)findPreference(key));
                            if (isThemeKey(key))
                                LocalBroadcastManager.getInstance(getActivity())
                                        .sendBroadcast(new Intent("org.openintents.action.REFRESH_THEME")
                                                .setPackage(getActivity().getPackageName()));
                            break;
                        }
                        // After refreshing the summary, the volume name is taken from the last
                        // path element of the stored URI. A volume path is paired with that name
                        // only when exactly one secondary volume is mounted. If that path is null
                        // or missing on disk, the name is saved with a null path. With two or more
                        // volumes nothing is saved, but the storage rescan still runs.
                        case PREFS_SPECIFYREMOVABLESTORAGESD: {
                            changeListPreferenceSummaryToCurrentValue((ListPreference)findPreference(key));
                            String uri = sharedPreferences.getString(key, null);
                            String volumeName;
                            if (uri != null)
                                if ((volumeName = Utils.getLastPathElement(uri)) != null) {
                                    // Failures of the volume lookup are printed and ignored, so
                                    // the storage rescan below still happens.
                                    try {
                                        Map<String, String> removableVolumesMap = Utils.getSecondaryMountedVolumesMap(getActivity());
                                        if (removableVolumesMap != null && removableVolumesMap.size() == 1) {
                                            Map.Entry<String, String> entry = removableVolumesMap.entrySet().iterator().next();
                                            if (entry.getValue() != null) {
                                                if (new File(entry.getValue()).exists()) {
                                                    OptionsActivity.saveRemovableSdVolumeName(volumeName, entry.getValue(), getActivity());
                                                } else {
                                                    OptionsActivity.saveRemovableSdVolumeName(volumeName, null, getActivity());
                                                }
                                            } else OptionsActivity.saveRemovableSdVolumeName(volumeName, null, getActivity());
                                        }
                                    } catch (NoSuchMethodException e) {
                                        e.printStackTrace();
                                    } catch (InvocationTargetException e) {
                                        e.printStackTrace();
                                    } catch (IllegalAccessException e) {
                                        e.printStackTrace();
                                    }
                                    // Runs whenever a volume name was derived, whether or not a
                                    // name was saved.
                                    Storages.findExistingStorages();
                                }
                            break;
                        }
                        // Mirrors the SD branch for USB, saving through saveUsbFlashVolumeName
                        // instead.
                        case PREFS_SPECIFYREMOVABLESTORAGEUSB: {
                            changeListPreferenceSummaryToCurrentValue((ListPreference)findPreference(key));
                            String uri = sharedPreferences.getString(key, null);
                            String volumeName;
                            if (uri != null)
                                if ((volumeName = Utils.getLastPathElement(uri)) != null) {
                                    try {
                                        Map<String, String> removableVolumesMap = Utils.getSecondaryMountedVolumesMap(getActivity());
                                        if (removableVolumesMap != null && removableVolumesMap.size() == 1) {
                                            Map.Entry<String, String> entry = removableVolumesMap.entrySet().iterator().next();
                                            if (entry.getValue() != null) {
                                                if (new File(entry.getValue()).exists()) {
                                                    OptionsActivity.saveUsbFlashVolumeName(volumeName, entry.getValue(), getActivity());
                                                } else {
                                                    OptionsActivity.saveUsbFlashVolumeName(volumeName, null, getActivity());
                                                }
                                            } else OptionsActivity.saveUsbFlashVolumeName(volumeName, null, getActivity());
                                        }
                                    } catch (NoSuchMethodException e) {
                                        e.printStackTrace();
                                    } catch (InvocationTargetException e) {
                                        e.printStackTrace();
                                    } catch (IllegalAccessException e) {
                                        e.printStackTrace();
                                    }
                                    Storages.findExistingStorages();
                                }
                            break;
                        }
                        case PREFS_DISPLAYCLOUDTHUMBNAILS: {
                            // When the cloud-thumbnail setting changes, the app-wide thumbnail
                            // loader is asked to clear its unexecuted tasks.
                            AppContext appContext = (AppContext) getActivity().getApplicationContext();
                            appContext.getThumbnailLoader().clearUnexecutedTasks();
                            break;
                        }
                        case PREFS_AUTOOPENSTORAGES: {
                            // Rebuilds the summary when the auto-open flag changes, including when
                            // another part of the app writes it.
                            setAutoOpenStoragePaths(getActivity());
                            break;
                        }
                        case PREFS_FILE_EXTENSION: {
                            // The stored association set changed, so the summary text and the
                            // enabled state of the association row are recomputed from it.
                            CharSequence[] entries = getEntries(getActivity());
                            String summary = getSummary(entries, oa);
                            Preference fileAssociationPreference = findPreference(PREFS_FILE_ASSOCIATION);
                            fileAssociationPreference.setSummary(summary);
                            fileAssociationPreference.setEnabled(entries.length > 0);
                            break;
                        }
                        case PREFS_USEINTERNALVIEWER: {
                            // The default true matches getUseInternalViewer. setPlayer rewrites
                            // the association set, and when that set actually changes, this
                            // listener also runs for PREFS_FILE_EXTENSION; the call below then
                            // refreshes the row and its click handler.
                            setPlayer(sharedPreferences.getBoolean(key, true), getActivity());
                            setFileAssociation(getEntries(getActivity()));
                            break;
                        }
                    }
                }

    };

    /**
     * Treats an empty stored string the same as an absent one, so callers see only null or a
     * non-empty URI string.
     */
    public static String getUsbFlashPath(Context context) {
        SharedPreferences pref =
                PreferenceManager.getDefaultSharedPreferences(context);
        String uri =
                pref.getString(PREFS_SPECIFYREMOVABLESTORAGEUSB, null);
        return uri != null && !uri.isEmpty() ? uri : null;
    }

    /**
     * Removes the key, so getUsbFlashPath returns null afterwards.
     */
    public static void clearUsbFlashPath(Context context) {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.remove(PREFS_SPECIFYREMOVABLESTORAGEUSB);
        editor.commit();
    }

    /**
     * Stores the URI string as given; the change listener then fills in the summary and the volume
     * name.
     */
    public static void setUsbFlashPath(Context context, String uri) {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(PREFS_SPECIFYREMOVABLESTORAGEUSB, uri);
        editor.commit();
    }

    /**
     * Same rule as the USB getter: an empty string becomes null.
     */
    public static String getRemovableSdPath(Context context) {
        SharedPreferences pref =
                PreferenceManager.getDefaultSharedPreferences(context);
        String uri =
                pref.getString(PREFS_SPECIFYREMOVABLESTORAGESD, null);
        return uri != null && !uri.isEmpty() ? uri : null;
    }

    /**
     * Removes the key, so getRemovableSdPath returns null afterwards.
     */
    public static void clearRemovableSdPath(Context context) {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.remove(PREFS_SPECIFYREMOVABLESTORAGESD);
        editor.commit();
    }

    public static void setRemovableSdPath(Context context, String uri) {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(PREFS_SPECIFYREMOVABLESTORAGESD, uri);
        editor.commit();
    }

    /**
     * Expects every optional row to sit in the "explorer" category, and removes it only from that
     * category.
     */
    private void removePreference(Preference preference) {
        PreferenceCategory explorerCategory =
                (PreferenceCategory)findPreference("explorer");
        explorerCategory.removePreference(preference);
    }

    /**
     * A null URI turns auto-open off and drops the stored path; any other URI turns it on and
     * stores its serialized form, keeping the two keys consistent.
     */
    public static void setAutoOpenStorage(Context context, Uri uri) {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(context).edit();

        if (uri == null) {
            editor.putBoolean(PREFS_AUTOOPENSTORAGE, false);
            editor.remove(PREFS_AUTOOPENSTORAGEPATH);
        } else {
            editor.putBoolean(PREFS_AUTOOPENSTORAGE, true);
            editor.putString(PREFS_AUTOOPENSTORAGEPATH, UriComponents.getSerializedUri(uri));
        }
        editor.commit();
    }

    /**
     * Defaults to true when the flag has never been written.
     */
    public static boolean getAutoOpenStorage(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(PREFS_AUTOOPENSTORAGE, true);
    }

    /**
     * Returns null when nothing is stored; otherwise the result is whatever deserialization
     * yields.
     */
    public static Uri getAutoOpenStorageUri(Context context) {
        SharedPreferences pref =
                PreferenceManager.getDefaultSharedPreferences(context);
        String serializedUri = pref.getString(PREFS_AUTOOPENSTORAGEPATH, null);
        return serializedUri == null ? null : UriComponents.getUriFromSerialized(serializedUri);
    }

    /**
     * Sets the single-path row's summary to the visible path of the stored URI, or "not assigned"
     * when there is none.
     */
    private void setAutoOpenStoragePath(Context context) {
        SharedPreferences pref =
                PreferenceManager.getDefaultSharedPreferences(context);
        String summary = context.getString(R.string.not_assigned);
        String serializedUri = pref.getString(PREFS_AUTOOPENSTORAGEPATH, null);
        if (serializedUri != null) {
            Uri uri = UriComponents.getUriFromSerialized(serializedUri);
            IFile file = FileFactory.getFile(uri, getActivity().getContentResolver());
            summary = file.getVisiblePath();
        }
        Preference preference = findPreference(PREFS_AUTOOPENSTORAGE);
        preference.setSummary(summary);
    }

    /**
     * A null or empty set turns the flag off and removes the key, so an empty set is never stored.
     */
    public static void setAutoOpenStorages(Context context, Set<Uri> uris) {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(context).edit();

        if (uris == null || uris.isEmpty()) {
            editor.putBoolean(PREFS_AUTOOPENSTORAGES, false);
            editor.remove(PREFS_AUTOOPENSTORAGEPATHS);
        } else {
            editor.putBoolean(PREFS_AUTOOPENSTORAGES, true);
            editor.putStringSet(PREFS_AUTOOPENSTORAGEPATHS, UriComponents.getSerializedUris(uris));
        }
        editor.commit();
    }

    /**
     * Defaults to true even when no URI set exists; callers should check getAutoOpenStorageUris
     * for contents.
     */
    public static boolean getAutoOpenStorages(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(PREFS_AUTOOPENSTORAGES, true);
    }

    /**
     * Always returns a new, mutable HashSet, never null. Null strings and strings that fail to
     * deserialize are skipped, and a missing key gives an empty set.
     */
    public static Set<Uri> getAutoOpenStorageUris(Context context) {
        SharedPreferences pref =
                PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> serializedUris = pref.getStringSet(PREFS_AUTOOPENSTORAGEPATHS, null);
        Set<Uri> uris = new HashSet<>();
        if (serializedUris != null)
            for (String serializedUri : serializedUris)
                if (serializedUri != null) {
                    Uri uri = UriComponents.getUriFromSerialized(serializedUri);
                    if (uri != null)
                        uris.add(uri);
                }
        return uris;
    }

    /**
     * Read-modify-write over the whole set. Adding a third URI to two stored ones stores three and
     * sets the flag true; adding one that is already present leaves the contents unchanged.
     */
    public static void addAutoOpenStorageUri(Context context, Uri uri) {
        Set<Uri> uris = getAutoOpenStorageUris(context);
        uris.add(uri);
        setAutoOpenStorages(context, uris);
    }

    /**
     * Removing the last URI leaves an empty set, which setAutoOpenStorages turns into flag false
     * and a removed key.
     */
    public static void removeAutoOpenStorageUri(Context context, Uri uri) {
        Set<Uri> uris = getAutoOpenStorageUris(context);
        uris.remove(uri);
        setAutoOpenStorages(context, uris);
    }

    /**
     * Shows the visible path of the first URI that the set's iteration returns, which is not a
     * fixed order. With three stored URIs it appends the more_paths text formatted with 2; with
     * one it appends nothing.
     */
    private void setAutoOpenStoragePaths(Context context) {
        SharedPreferences pref =
                PreferenceManager.getDefaultSharedPreferences(context);
        String summary = context.getString(R.string.not_assigned);
        Set<String> serializedUris = pref.getStringSet(PREFS_AUTOOPENSTORAGEPATHS, null);
        String serializedUri = null, morePaths = null;
        if (serializedUris != null && !serializedUris.isEmpty())
            serializedUri = serializedUris.iterator().next();
        if (serializedUris != null && serializedUris.size() > 1)
            morePaths = getString(R.string.more_paths, serializedUris.size() - 1);
        if (serializedUri != null) {
            Uri uri = UriComponents.getUriFromSerialized(serializedUri);
            IFile file = FileFactory.getFile(uri, getActivity().getContentResolver());
            summary = file.getVisiblePath() + (morePaths == null ? "" : morePaths);
        }
        Preference preference = findPreference(PREFS_AUTOOPENSTORAGES);
        preference.setSummary(summary);
    }

    /**
     * Enables the row only when associations exist. The click handler keeps the array passed in
     * here, and it either opens the association dialog through oa or shows a toast when the array
     * is empty.
     */
    private void setFileAssociation(final CharSequence[] entries) {
        Preference viewAsPref = (Preference) findPreference(PREFS_FILE_ASSOCIATION);
        viewAsPref.setEnabled(entries.length > 0);
        viewAsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (entries.length > 0)
                    oa.showAssociationDialog();
                else
                    Toast.makeText(getActivity(),
                            R.string.no_file_associations,
                            Toast.LENGTH_LONG)
                        .show();
                return false;
            }
        });
        // Uses the row's own context for the "not assigned" text; the change listener passes oa
        // instead.
        viewAsPref.setSummary(getSummary(entries, viewAsPref.getContext()));
    }

    /**
     * From API 30 the row is removed outright. On Lollipop and higher it is enabled only while
     * SecondaryCards reports assigned permissions. Below Lollipop it is also removed.
     */
    private void setClearWritePermission() {
        final Preference pref = (Preference)findPreference(PREFS_CLEARWRITEPERMISSION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            removePreference(pref);
            return;
        }

        final String summaryOff = getActivity().getString(R.string.not_assigned);

        if (SecondaryCards.isLollipopAndHigher()) {
            boolean isPermissionsAssigned = SecondaryCards.hasPermissionsAssigned(getActivity());
            pref.setEnabled(isPermissionsAssigned);
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Acts only while the row is enabled, so a second click does nothing. It
                    // disables the row, shows "not assigned", clears the assigned permissions and
                    // sets the change-removable-root dialog flag back to true.
                    if (preference.isEnabled()) {
                        preference.setEnabled(false);
                        pref.setSummary(summaryOff);

                        // this removes all old permissions
                        SecondaryCards.clearAssignedPermissions(getActivity());
                        setShowChangeRemovableRootDialog(getActivity(), true);
                    }
                    return false;
                }
            });

            // A blank summary means permissions are assigned; otherwise it shows "not assigned".
            String summary = SecondaryCards.hasPermissionsAssigned(getActivity()) ? "" : summaryOff;
            pref.setSummary(summary);
        } else {
            removePreference(pref);
        }
    }

    /**
     * Exact, case-sensitive match against the theme key.
     */
    public static boolean isThemeKey(String key) {
        return key.equals(PREFS_THEME);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Resolves the background from the current theme's attribute so the list follows the
        // selected theme.
        view.setBackgroundResource(
                Themer.getThemedResourceId(getActivity(), R.attr.windowContentBackground));
    }

    /**
     * getEntry() is the label of the selected value, or null when the value matches no entry,
     * which clears the summary.
     */
    private void changeListPreferenceSummaryToCurrentValue(ListPreference pref) {
        pref.setSummary(pref.getEntry());
    }

    /**
     * Public overload by key, for callers holding only the key; the key must name a ListPreference
     * on this screen.
     */
    public void changeListPreferenceSummaryToCurrentValue(String key) {
        ListPreference pref = (ListPreference)findPreference(key);
        pref.setSummary(pref.getEntry());
    }

    /**
     * Defaults to false when never written.
     */
    public static boolean getMediaScanFromPreference(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(PREFS_MEDIASCAN, false);
    }

    /**
     * Package-private, like the other setters without a public modifier; it commits synchronously.
     */
    static void setDisplayHiddenFiles(Context context, boolean displayHiddenFiles) {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(context).edit();

        editor.putBoolean(PREFS_DISPLAYHIDDENFILES, displayHiddenFiles);
        editor.commit();
    }

    /**
     * Defaults to false.
     */
    public static boolean getDisplayHiddenFiles(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(PREFS_DISPLAYHIDDENFILES, false);
    }

    /**
     * Package-private; commits synchronously.
     */
    static void setDisplayCloudThumbnails(Context context, boolean displayCloudThumbnails) {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(context).edit();

        editor.putBoolean(PREFS_DISPLAYCLOUDTHUMBNAILS, displayCloudThumbnails);
        editor.commit();
    }

    /**
     * Defaults to false.
     */
    public static boolean getDisplayCloudThumbnails(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(PREFS_DISPLAYCLOUDTHUMBNAILS, false);
    }

    /**
     * Package-private; this flag decides whether clearAllSettings wipes anything.
     */
    static void setClearOnExit(Context context, boolean clearOnExit) {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(context).edit();

        editor.putBoolean(PREFS_CLEARONEXIT, clearOnExit);
        editor.commit();
    }

    /**
     * Defaults to false, so settings persist unless the user opts in.
     */
    public static boolean getClearOnExit(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(PREFS_CLEARONEXIT, false);
    }

    public static void setShowFirstRunDialog(Context context, boolean showFirstRunDialog) {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(context).edit();

        editor.putBoolean(PREFS_SHOWFIRSTRUNDIALOG, showFirstRunDialog);
        editor.commit();
    }

    /**
     * Defaults to true, so the first-run dialog shows until something stores false.
     */
    public static boolean getShowFirstRunDialog(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(PREFS_SHOWFIRSTRUNDIALOG, true);
    }

    public static void setShowInappropriatelyClosedDialog(Context context, boolean showInappropriatelyClosedDialog) {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(context).edit();

        editor.putBoolean(PREFS_SHOWINAPPROPRIATELYCLOSEDDIALOG, showInappropriatelyClosedDialog);
        editor.commit();
    }

    /**
     * Defaults to true.
     */
    public static boolean getShowInappropriatelyClosedDialog(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(PREFS_SHOWINAPPROPRIATELYCLOSEDDIALOG, true);
    }

    public static void setShowGoogleCloudWarningialog(Context context, boolean showGoogleCloudWarningDialog) {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(context).edit();

        editor.putBoolean(PREFS_SHOWGOOGLECLOUDWARNINGDIALOG, showGoogleCloudWarningDialog);
        editor.commit();
    }

    /**
     * Defaults to true.
     */
    public static boolean getShowShowGoogleCloudWarningDialog(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(PREFS_SHOWGOOGLECLOUDWARNINGDIALOG, true);
    }

    public static void setShowChangeRemovableRootDialog(Context context, boolean showChangeRemovableRootDialog) {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(context).edit();

        editor.putBoolean(PREFS_SHOWCHANGEREMOVABLEROOTDIALOG, showChangeRemovableRootDialog);
        editor.commit();
    }

    /**
     * Defaults to true; the clear-permission click sets it back to true.
     */
    public static boolean getShowChangeRemovableRootDialog(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(PREFS_SHOWCHANGEREMOVABLEROOTDIALOG, true);
    }

    public static void setShowReadOnlyDialog(Context context, boolean showReadOnlyDialog) {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(context).edit();

        editor.putBoolean(PREFS_SHOWREADONLYDIALOG, showReadOnlyDialog);
        editor.commit();
    }

    /**
     * Defaults to true.
     */
    public static boolean getShowReadOnlyDialog(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(PREFS_SHOWREADONLYDIALOG, true);
    }

    public static void setShowReadOnlyStorageAttributeDialog(Context context, boolean showReadOnlyAttributeDialog) {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(context).edit();

        editor.putBoolean(PREFS_SHOWREADONLYSTORAGEATTRIBUTEDIALOG, showReadOnlyAttributeDialog);
        editor.commit();
    }

    /**
     * Defaults to true.
     */
    public static boolean getShowReadOnlyStorageAttributeDialog(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(PREFS_SHOWREADONLYSTORAGEATTRIBUTEDIALOG, true);
    }

    public static void setUseInternalViewer(Context context, boolean useInternalViewer) {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(PREFS_USEINTERNALVIEWER, useInternalViewer);
        editor.commit();
    }

    /**
     * Defaults to true, which matches the default the change listener passes to setPlayer.
     */
    private static boolean getUseInternalViewer(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(PREFS_USEINTERNALVIEWER, true);
    }

    /**
     * List preferences store their values as strings, so the value is parsed. "0" means archive,
     * and the missing-key default "0" makes this true on a fresh install.
     */
    public static boolean isDefaultStorageTypeArchive(Context context) {
        return 0
                == Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREFS_DEFAULTSTORAGETYPE, "0"));
    }

    /**
     * Parsed from its string form, with "1" when absent.
     */
    public static int getSortBy(Context context) {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREFS_SORTBY, "1"));
    }

    public static boolean getAscending(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(PREFS_ASCENDING, true);
    }

    /**
     * Stores the file's URI in serialized form; getDefaultPickFileUri reverses it.
     */
    public static void setDefaultPickFileUri(Context context, IFile file) {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(context).edit();
        String serializedUri =
                UriComponents.getSerializedUri(file.getUri());

        editor.putString(PREFS_DEFAULTPICKFILEPATH, serializedUri);
        editor.commit();
    }

    /**
     * With nothing stored, it falls back to the primary storage root if that exists, otherwise
     * null. A stored value always takes precedence, even if that location is gone.
     */
    public static Uri getDefaultPickFileUri(Context context) {
        SharedPreferences pref =
                PreferenceManager.getDefaultSharedPreferences(context);
        String serializedUri = pref.getString(PREFS_DEFAULTPICKFILEPATH, null);
        IFile primaryStorageRoot = PrimaryStorage.getPrimaryStorageRoot();
        return serializedUri == null ?
                ((primaryStorageRoot != null && primaryStorageRoot.exists()) ?
                        primaryStorageRoot.getUri()
                        : null)
                : UriComponents.getUriFromSerialized(serializedUri);
    }

    /**
     * The default is the ordinal of the referenced Themer.Theme constant, as a string. Reordering
     * the Theme constants therefore changes what saved indexes mean.
     */
    public static int getThemeIndex(Context context) {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREFS_THEME, String.valueOf(Themer.Theme.BEST_CRYPT.ordinal())));
    }

    /**
     * getInt throws ClassCastException when the stored value is a String. The fallback parses the
     * string, so stored "15" gives 15, stored "" gives -1, and an absent key gives 0 through the
     * getInt path.
     */
    public static int getAutoDismountTime(Context context) {
        // the value may have been stored as a string
        try {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt(PREFS_AUTODISMOUNTTIME, 0);
        } catch (ClassCastException e) {
            String idleTimeString =
                    PreferenceManager.getDefaultSharedPreferences(context).getString(PREFS_AUTODISMOUNTTIME, "");
            return idleTimeString.isEmpty() ? defaultIdleTimeInMin : Integer.parseInt(idleTimeString);
        }
    }

    /**
     * Absent gives 1 through getInt. A stored string of "" or "0" gives defaultBufferSizeInMB (1),
     * and any other string is parsed. The string default comes from a resource and applies only if
     * the key vanished between the two reads.
     */
    public static int getPictureBufferSizeInMB(Context context) {
        try {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt(PREFS_PICTUREBUFFERSIZE, 1);
        } catch (ClassCastException e) {
            String bufferSizeString =
                    PreferenceManager.getDefaultSharedPreferences(context).getString(PREFS_PICTUREBUFFERSIZE,
                            context.getString(R.string.preference_default_buffer_size));
            return (bufferSizeString.isEmpty() || bufferSizeString.equals("0")) ? defaultBufferSizeInMB : Integer.parseInt(bufferSizeString);
        }
    }

    /**
     * Absent gives 20 through getInt, while a stored string of "" or "0" gives 5; the two
     * fallbacks differ. Stored "8" gives 8.
     */
    public static int getSynchronizedSizeInMB(Context context) {
        // the value may have been stored as a string
        try {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt(PREFS_SYNCHRONIZEDSIZE, 20);
        } catch (ClassCastException e) {
            String synchronizedSizeString =
                    PreferenceManager.getDefaultSharedPreferences(context).getString(PREFS_SYNCHRONIZEDSIZE,
                            context.getString(R.string.preference_default_synchronized_size));
            return (synchronizedSizeString.isEmpty() || synchronizedSizeString.equals("0")) ? defaultSynchronizedSizeInMB : Integer.parseInt(synchronizedSizeString);
        }
    }

    /**
     * Stored as an int, so later reads take the getInt path rather than the string fallback.
     */
    public static void setSynchronizedSizeInMB(Context context, int synchronizedSizeInMB) {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt(PREFS_SYNCHRONIZEDSIZE, synchronizedSizeInMB);
        editor.commit();
    }

    public static boolean getAutoSaveMode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREFS_AUTOSAVEMODE, true);
    }

    public static void setAutoSaveMode(Context context, boolean autoSaveMode) {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(PREFS_AUTOSAVEMODE, autoSaveMode);
        editor.commit();
    }

    /**
     * Defaults to true.
     */
    public static boolean isSyncRestrictedByWiFi(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREFS_SYNCWIFI, true);
    }

    /**
     * Defaults to false.
     */
    public static boolean isUnlimitedStorageSize(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREFS_UNLIMITEDSTORAGESIZE, false);
    }

    /**
     * Stores exactly the value passed in; true is read back by isSyncRestrictedByWiFi as
     * restricted.
     */
    public static void setSyncRestrictedByWiFi(Context context, boolean synchronizeOverWifi) {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(context).edit();

        editor.putBoolean(PREFS_SYNCWIFI, synchronizeOverWifi);
        editor.commit();
    }

    /**
     * Does nothing unless clear-on-exit is on. clear() removes every key in the default
     * preferences, including the clear-on-exit flag itself, so each getter returns to its default.
     */
    public static void clearAllSettings(Context context) {
        if (getClearOnExit(context)) {
            SharedPreferences.Editor editor =
                    PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.clear();
            editor.commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("TAG", "onCreateView");
        // The super call builds the list, and its ListView (android.R.id.list) must exist before
        // the long-click listener can be attached.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ((ListView)view.findViewById(android.R.id.list)).setOnItemLongClickListener(this);
        return view;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        Log.d("TAG", "onItemLongClick");
        // Items that handle long clicks themselves get the event. Any other item is taken as a
        // Preference, and its key's explanation is shown through oa. Returning true consumes the
        // long press, so nothing else reacts to it.
        ListAdapter listAdapter = ((ListView)adapterView).getAdapter();
        Object object = listAdapter.getItem(i);

        if (object != null && object instanceof View.OnLongClickListener)
            return ((View.OnLongClickListener)object).onLongClick(view);

        Preference preference = (Preference)object;
        if (preference != null) {
            // Looks up the explanation resource by the row's key; rows are expected to have an
            // entry in explanationMap.
            int resourceId = explanationMap.get(preference.getKey());
            oa.showExplanationDialog(resourceId);
        }

        return true;
    }

    /**
     * Exact lookup in refreshMandatoryKeys.
     */
    public static boolean isRefreshNecessary(String key) {
        return refreshMandatoryKeys.contains(key);
    }

    /**
     * Exact, case-sensitive lookup.
     */
    public static boolean isMoovExtension(String extension) {
        return moovExtensions.contains(extension);
    }

    /**
     * Ordinals of these constants are persisted in association entries, so reordering them or
     * inserting before an existing one changes what saved entries mean.
     */
    public enum PlayerTypes {
        INTERNAL(R.string.internal_player)
        , EXTERNAL_OVER_STREAM(R.string.external_player_over_stream)
        , EXTERNAL_OVER_HTTP(R.string.external_player_over_http)
        , EXTERNAL_FROM_COPY_TO_SD_CARD(R.string.external_player_over_copy);

        private int descriptionResId;

        PlayerTypes(int descriptionResId) {
            this.descriptionResId = descriptionResId;
        }

        /**
         * Resolves the label from resources on each call, so it follows the current locale.
         */
        public String getDescription(Context context) {
            return context.getString(descriptionResId);
        }
    }

    /**
     * Each stored entry is split at the first "||"; the left side is the extension and the right
     * side an index into values(). For example, "mp4||2" yields mp4→EXTERNAL_OVER_HTTP. A missing
     * key gives an empty set and so an empty new map.
     */
    private static Map<String, PlayerTypes> getExtensionsMap(Context context) {
        Set<String> entries =
                PreferenceManager.getDefaultSharedPreferences(context).
                        getStringSet(PREFS_FILE_EXTENSION, new HashSet<String>());
        Map<String, PlayerTypes> map = new HashMap<>();
        for (String entry : entries) {
            int index = entry.indexOf(DELIMITER);
            map.put(entry.substring(0, index),
                    PlayerTypes.values()[Integer.parseInt(entry.substring(index + DELIMITER.length()))]);
        }
        return map;
    }

    /**
     * Replaces any existing mapping for the extension, then writes a freshly built set rather than
     * editing the set from getStringSet, which callers must not modify. Saved {"mp3||0"} plus
     * (mp3, EXTERNAL_OVER_STREAM) becomes {"mp3||1"}. Returns the commit result.
     */
    public static boolean addAssociationToPreferences(String extension, PlayerTypes entry, Context context) {
        Map<String, PlayerTypes> map = getExtensionsMap(context);
        if (map.keySet().contains(extension))
            map.remove(extension);
        Set<String> set = new HashSet<>();
        for (Map.Entry<String, PlayerTypes> e : map.entrySet()) {
            set.add(e.getKey() + DELIMITER + e.getValue().ordinal());
        }
        set.add(extension + DELIMITER + entry.ordinal());
        return saveSetToPreferences(PREFS_FILE_EXTENSION, set, context);
    }

    /**
     * Rewrites the set without the extension; for an extension that is not present, it rewrites
     * the same contents.
     */
    public static boolean clearAssociationFromPreferences(String extension, Context context) {
        Map<String, PlayerTypes> map = getExtensionsMap(context);
        if (map.keySet().contains(extension))
            map.remove(extension);
        Set<String> set = new HashSet<>();
        for (Map.Entry<String, PlayerTypes> e : map.entrySet()) {
            set.add(e.getKey() + DELIMITER + e.getValue().ordinal());
        }
        return saveSetToPreferences(PREFS_FILE_EXTENSION, set, context);
    }

    /**
     * Removes the key entirely, so getExtensionsMap then returns an empty map.
     */
    public static boolean clearAssociationsFromPreferences(Context context) {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.remove(PREFS_FILE_EXTENSION);
        return editor.commit();
    }

    /**
     * Exact extension lookup; null means the file has no saved association.
     */
    public static PlayerTypes getViewMode(FileHolder fileHolder, Context context) {
        Map<String, PlayerTypes> map = getExtensionsMap(context);
        if (map.keySet().contains(fileHolder.getExtension())) {
            return map.get(fileHolder.getExtension());
        }
        return null;
    }

    /**
     * Joins the entries with ", " and then cuts at the last comma to drop the trailing separator,
     * so ["mp3","txt"] gives "mp3, txt". An empty array gives the "not assigned" text.
     */
    private static String getSummary(CharSequence[] entries, Context context) {
        String summary = "";
        if (entries.length > 0) {
            for (CharSequence entry : entries) {
                summary += entry + ", ";
            }
            summary = summary.substring(0, summary.lastIndexOf(","));
        } else summary = context.getString(R.string.not_assigned);
        return summary;
    }

    /**
     * Keys come from a HashMap, so their order is unspecified and may differ between calls.
     */
    public static CharSequence[] getEntries(Context context) {
        Set<String> set = getExtensionsMap(context).keySet();
        return set.toArray(new CharSequence[set.size()]);
    }

    /**
     * The entry must be an extension that currently has an association.
     */
    public static String getFileAssociationName(CharSequence entry, Context context) {
        Map<String, PlayerTypes> map = getExtensionsMap(context);
        return map.get(entry.toString()).getDescription(context);
    }

    private static boolean saveSetToPreferences(String key, Set<String> set, Context context) {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putStringSet(key, set);
        return editor.commit();
    }

    /**
     * Variant for callers that already hold a SharedPreferences instance; it commits in the same
     * way.
     */
    private static boolean saveSetToPreferences(String key, Set<String> set, SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet(key, set);
        return editor.commit();
    }

    /**
     * Keeps associations for non-internal extensions exactly as saved. For extensions in the
     * internal list, it either forces saved ones to INTERNAL (isInternal true) or drops them
     * (false). Only extensions already saved are affected. Saved {txt→EXTERNAL_OVER_STREAM,
     * doc→EXTERNAL_OVER_HTTP} becomes {txt→INTERNAL, doc} or {doc}.
     */
    private static boolean setPlayer(boolean isInternal, Context context) {
        Set<String> set = new HashSet<>();
        for (Map.Entry<String, PlayerTypes> e : getExtensionsMap(false, context).entrySet()) {
            set.add(e.getKey() + DELIMITER + e.getValue().ordinal());
        }
        if (isInternal) {
            for (Map.Entry<String, PlayerTypes> e : getExtensionsMap(true, context).entrySet()) {
                set.add(e.getKey() + DELIMITER + PlayerTypes.INTERNAL.ordinal());
            }
        }
        return saveSetToPreferences(PREFS_FILE_EXTENSION, set, context);
    }

    public static boolean shouldOpenByInternalViewer(FileHolder pl, Context context) {
        // Both conditions must hold: the viewer flag is on and the extension is in the internal
        // list; saved associations are not consulted.
        return getUseInternalViewer(context) && internallySupportedExtensionList.contains(pl.getExtension());
    }

    public static boolean saveLastFolderNature(IFile folder, Context context) {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Stores the folder URI's "nature_parameter" query value. When that parameter is missing
        // the value is null, and putString with null removes the key.
        editor.putString(PREFS_LAST_OPEN_FOLDER_NATURE, folder.getUri().getQueryParameter("nature_parameter"));
        return editor.commit();
    }

    public static String getLastFolderNature(Context context) {
        SharedPreferences pref =
                PreferenceManager.getDefaultSharedPreferences(context);
        // Returns null when nothing is stored or the last saved folder had no such parameter.
        return pref.getString(PREFS_LAST_OPEN_FOLDER_NATURE, null);
    }

}
