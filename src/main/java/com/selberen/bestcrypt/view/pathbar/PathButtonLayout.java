/*
 * Shows a folder path as a horizontal row of buttons inside a PathBar, one button per folder from
 * a root down to the folder being opened. A static map from absolute path to drawable id decides
 * whether a folder gets an icon button or a text button. refresh(currentFolder, cdFolder) keeps
 * the leading buttons both paths share and appends the rest, while refresh(List) rebuilds the row
 * from a given list. Clicking a button calls PathBar.cd, and a long press can switch the PathBar
 * to manual input. setNavigationBar must be called before any button is created, because
 * createNewButton reads the PathBar's context.
 */
package com.selberen.bestcrypt.view.pathbar;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.selberen.bestcrypt.AppContext;
import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.adapter.navdrawer.NavigationGroups;
import com.selberen.bestcrypt.cloud.Clouds;
import com.selberen.bestcrypt.crypt.Storages;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.container.NativeFile;
import com.selberen.bestcrypt.file.local.PrimaryStorage;
import com.selberen.bestcrypt.file.removable.SecondaryCards;
import com.selberen.bestcrypt.misc.Connectivity;
import com.selberen.bestcrypt.misc.Themer;
import com.selberen.bestcrypt.share.Shares;
import com.selberen.bestcrypt.util.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class PathButtonLayout extends LinearLayout implements View.OnLongClickListener {

    /**
     * Static, so every instance shares it; init clears and refills it, so creating another layout
     * also discards entries added earlier through addPathDrawable.
     */
    private static HashMap<String, Integer> mPathDrawables = new HashMap<String, Integer>();

    private PathBar mPathBar = null;

    /**
     * Used by updatePathDrawables for the SecondaryCards lookups on API levels below 30.
     */
    private Context context = null;

    public PathButtonLayout(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public PathButtonLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    private void init() {
        this.setOrientation(LinearLayout.HORIZONTAL);
        this.setOnLongClickListener(this);

        // The map is rebuilt from scratch here: fixed storage roots first, then the pseudo-folders
        // of the navigation groups.
        mPathDrawables.clear();
        // NavBar Specific paths/folders
        IFile primary = PrimaryStorage.getPrimaryStorageRoot();
        if (primary != null)
            mPathDrawables.put(primary.getAbsolutePath(), R.drawable.ic_navbar_sdcard);

        IFile localMirror = PrimaryStorage.getMirrorSyncDir();
        if (localMirror != null)
            mPathDrawables.put(localMirror.getAbsolutePath(), R.drawable.ic_action_cloud);

        // On API 30 and above, removable SD and USB OTG roots come from the FileUtils lookups
        // instead of SecondaryCards.
        if (Build.VERSION.SDK_INT >= 30) {
            IFile sd = FileUtils.getAlternaitveRemovableSd();
            if (sd != null) {
                mPathDrawables.put(sd.getAbsolutePath(), R.drawable.ic_navbar_ext_sdcard);
            }
            IFile otg = FileUtils.getAlternaitveUsbOtg();
            if (otg != null) {
                mPathDrawables.put(otg.getAbsolutePath(), R.drawable.ic_action_usb);
            }
        }

        // Each group's fake folder path maps to that group's icon, so the pseudo-root is drawn as
        // an icon button instead of a named button.
        fillPathDrawables(NavigationGroups.GROUP_SYNC);
        fillPathDrawables(NavigationGroups.GROUP_EXISTING_STORAGES);
        fillPathDrawables(NavigationGroups.GROUP_OPEN_STORAGES);
        fillPathDrawables(NavigationGroups.GROUP_WORKING_FOLDER);

        updatePathDrawables();
    }

    private static void fillPathDrawables(NavigationGroups group) {
        mPathDrawables.put(NavigationGroups.getFakeFolder(group).getAbsolutePath(),
                group.getPathButtonDrawableResId());
    }

    /**
     * Runs before every rebuild, so a removable SD or USB root found after init still gets its
     * icon; it only adds entries and never removes them.
     */
    private void updatePathDrawables() {
        IFile sd_card = null;
        if (Build.VERSION.SDK_INT >= 30) {
            sd_card = FileUtils.getAlternaitveRemovableSd();
        } else {
            sd_card = SecondaryCards.getRemovableSd(context);
        }
        if (sd_card != null) {
            mPathDrawables.put(sd_card.getAbsolutePath(), R.drawable.ic_navbar_ext_sdcard);
        }

        IFile usb_otg = null;
        if (Build.VERSION.SDK_INT >= 30) {
            usb_otg = FileUtils.getAlternaitveUsbOtg();
        } else {
            usb_otg = SecondaryCards.getUsbFlash(context);
        }
        if (usb_otg != null) {
            mPathDrawables.put(usb_otg.getAbsolutePath(), R.drawable.ic_action_usb);
        }
    }

    public void setNavigationBar(PathBar navigationBar) {
        mPathBar = navigationBar;
    }

    public void refresh(IFile currentFolder, IFile cdFolder) {
        int lastCommon = -1;
        boolean removeAll = false;

        // The whole row is rebuilt when there is nothing to compare against, when the current
        // folder belongs to an open storage in the sync or private folder, or when a SAF SD/USB
        // folder no longer exists.
        if (currentFolder == null || !(getChildCount() > 0)) {
            removeAll = true;
        } else if (Storages.isFolderFromOpenStorageInSyncFolder(currentFolder) || Storages.isFolderFromOpenStorageInPrivateFolder(currentFolder)) {
            removeAll = true;
        } else {
            String parameter = currentFolder.getUri().getQueryParameter("nature_parameter");
            if ("com.selberen.bestcrypt.nature.saf.SD_FILE".equals(parameter) || "com.selberen.bestcrypt.nature.saf.USB_FILE".equals(parameter)) {
                if (!currentFolder.exists()) {
                    removeAll = true;
                }
            }
        }

        if (removeAll) {
            removeAllViews();
        } else {
            lastCommon = lastCommonDirectoryIndex(currentFolder, cdFolder);
            // Removes from the end down to lastCommon + 1, so the shared leading buttons stay in
            // place; indexes are not shifted by the removal.
            for (int i = getChildCount() - 1; i > lastCommon; i--) {
                removeViewAt(i);
            }
        }

        // After a full clear lastCommon stays -1, so buttons are added from index 0.
        addPathButtons(lastCommon + 1, cdFolder);

        invalidate();
    }

    /**
     * Full rebuild from the given files in their list order, with no comparison against existing
     * buttons.
     */
    public void refresh(List<IFile> pathValues) {
        removeAllViews();
        updatePathDrawables();

        for (IFile file : pathValues) {
            View view = createNewButton(file, mPathBar);
            this.addView(view);
        }
        invalidate();
    }

    /**
     * Keeps list order, so index 0 is the root folder's name.
     */
    private static String[] getParentsNames(List<IFile> parents) {
        String[] names = new String[parents.size()];
        for (int i = 0; i < parents.size(); i++) {
            names[i] = parents.get(i).getName();
        }
        return names;
    }

    /**
     * Compares root-first name lists and returns the index of the last shared folder. Example:
     * current names [R, a, b, c] and target [R, a, b, d] count up to 3 over R, a and b, then the
     * mismatch at d steps back to 2, so refresh keeps buttons 0 to 2 and adds d. A segment equal
     * to the current path's last name is not counted, so with current [R, a, b] and target [R, a,
     * b, c] the result is 2 and c alone is appended. Matching is by name only, not by full path.
     */
    private int lastCommonDirectoryIndex(IFile currentFolder, IFile cdFolder) {
        String[] currentParent = getParentsNames(getParentsList(currentFolder));
        String[] cdFolderParent = getParentsNames(getParentsList(cdFolder));

        int lastCommonDirIndex = 0;

        for (String parentSegmentCurrent : currentParent) {
            if (cdFolderParent.length > lastCommonDirIndex) {
                if (parentSegmentCurrent.equals(cdFolderParent[lastCommonDirIndex])) {
                    if (currentParent[currentParent.length - 1] != null
                            && !currentParent[currentParent.length - 1].equals(parentSegmentCurrent)) {
                        lastCommonDirIndex++;
                    }
                } else {
                    lastCommonDirIndex--;
                    break;
                }
            } else if (lastCommonDirIndex > 0) {
                lastCommonDirIndex--;
                break;
            } else {
                break;
            }
        }

        return lastCommonDirIndex;
    }

    /**
     * A folder starts the row if it is a cloud, share, primary, accessible SD or USB root, a fake
     * navigation folder, an open storage in the private folder, or has no parent. Because && binds
     * tighter than ||, the offline check applies only to open storages in the sync folder.
     */
    public boolean isFirstButtonInPath(Context context, IFile cdFolder) {
        boolean result = Clouds.isCloudRoot(cdFolder)
                || Shares.getInstance().isShareRoot(cdFolder) ||
                PrimaryStorage.getPrimaryStorageRoot().equals(cdFolder);
        if (!result && SecondaryCards.hasRemovableSdAccess() && cdFolder.equals(SecondaryCards.getRemovableSd(context)))
            result = true;
        if (!result && SecondaryCards.hasUsbFlashAccess() && cdFolder.equals(SecondaryCards.getUsbFlash(context)))
            result = true;

        result = result || Storages.isFolderOpenStorageInSyncFolder(cdFolder)
                && !Connectivity.isConnectionPresent(AppContext.getContext())
                || Storages.isFolderOpenStorageInPrivateFolder(cdFolder)
                || NavigationGroups.getFakeFolders().contains(cdFolder)
                || cdFolder.getParentFile() == null;
        return result;
    }

    /**
     * Each child's tag is the IFile set in createNewButton; the list is root first.
     */
    public ArrayList<IFile> getButtonsFilesList() {
        ArrayList<IFile> list = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            list.add((IFile) getChildAt(i).getTag());
        }
        return list;
    }

    /**
     * Walks up from cdFolder and inserts each folder at the front, stopping once a root as defined
     * by isFirstButtonInPath has been added or no parent remains. Example: with primary root P,
     * P/Docs/x yields [P, P/Docs, P/Docs/x].
     */
    private List<IFile> getParentsList(IFile cdFolder) {
        List<IFile> parents = new ArrayList<IFile>();
        do
            parents.add(0, cdFolder);
        while (!isFirstButtonInPath(AppContext.getContext(), cdFolder) && (cdFolder = cdFolder.getParentFile()) != null);
        return parents;
    }

    private void addPathButtons(int lastCommonDirIndex, IFile cdFolder) {
        List<IFile> parents = getParentsList(cdFolder);

        updatePathDrawables();

        // For a hidden path the row is cleared and rebuilt from index 0 using only the NativeFile
        // entries of the parent chain.
        if (Storages.isPathHidden(cdFolder)) {
            removeAllViews();
            lastCommonDirIndex = 0;
            Iterator<IFile> it = parents.iterator();
            while (it.hasNext()) {
                if (!(it.next() instanceof NativeFile)) {
                    it.remove();
                }
            }
        }
        for (int i = lastCommonDirIndex; i < parents.size(); i++) {
            View view = createNewButton(parents.get(i), mPathBar);
            this.addView(view);

            // When building from index 0, as after a full clear, the buttons stay visible at once.
            if (lastCommonDirIndex != 0) {
                // appended buttons start fully transparent
                this.getChildAt(getChildCount() - 1).setAlpha(0);
            }
        }
    }

    /**
     * Takes effect only for buttons created later, and is lost the next time any instance runs
     * init.
     */
    public void addPathDrawable(String path, int drawable) {
        mPathDrawables.put(path, drawable);
    }

    /**
     * Returns the shared live map itself, so changes through it affect every instance.
     */
    public static HashMap<String, Integer> getPathDrawables() {
        return mPathDrawables;
    }

    /**
     * Also set on every button, so a long press on the row or on any button lands here. Manual
     * input is refused for hidden paths and fake folders, and the event is consumed either way.
     */
    @Override
    public boolean onLongClick(View v) {
        IFile lastButtonFile = getLastPathButtonFile();
        if (!Storages.isPathHidden(lastButtonFile)
                && !NavigationGroups.getFakeFolders().contains(lastButtonFile)) {
            mPathBar.switchToManualInput();
        }
        return true;
    }

    public IFile getLastPathButtonFile() {
        // getChildAt returns null for index -1, so an empty row yields null.
        View v = getChildAt(getChildCount() - 1);
        if (v == null)
            return null;
        return (IFile) getChildAt(getChildCount() - 1).getTag();
    }

    /**
     * Folders whose path is in the map become icon-only ImageButtons. Other folders get an
     * inflated text button, using the secure layout when the folder is an open storage or lies
     * inside one.
     */
    private View createNewButton(final IFile file, final PathBar navbar) {
        Context context = navbar.getContext();

        View tempButton;
        if (mPathDrawables.containsKey(file.getAbsolutePath())) {
            tempButton = new ImageButton(context);
            ImageButton ib = (ImageButton) tempButton;

            ib.setImageResource(mPathDrawables.get(file.getAbsolutePath()).intValue());
            ib.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // 48dp is converted to pixels for the screen, e.g. 96 px at density 2.0.
            tempButton.setMinimumWidth((int) TypedValue
                    .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getDisplayMetrics(context)));
        } else {
            int buttonLayoutId = R.layout.widget_button_pathbar;
            if (Storages.isFileOpenStorage(file.getUri()) || Storages.isInsideOfStorage(file.getUri())) {
                buttonLayoutId = R.layout.widget_button_pathbar_secure;
            }

            LayoutInflater inflater = LayoutInflater.from(context);
            tempButton = inflater.inflate(buttonLayoutId, null);
            Button buttonLabel = (Button) tempButton;
            buttonLabel.setText(file.getName());
            buttonLabel.setMaxLines(1);
            buttonLabel.setTextColor(context.getResources().getColor(R.color.navbar_details));
        }

        LayoutParams layoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        // The negative margin (-8 px at density 2.0) overlaps each button with the next, so their
        // skewed edges meet.
        layoutParams.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -4, context
                .getResources().getDisplayMetrics());
        tempButton.setLayoutParams(layoutParams);

        // The tag is what getButtonsFilesList and getLastPathButtonFile read back.
        tempButton.setTag(file);
        // Checks run in order: a cloud folder while offline only shows a toast. A folder on a
        // disconnected share closes that share's open storages, warns, and goes to the primary
        // root. A readable folder is opened. An unreadable fake folder is silently ignored.
        tempButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (Clouds.hasCloudNature(file.getUri()) && !Connectivity.isConnectionPresent(getContext())) {
                    Toast.makeText(getContext(), R.string.internet_not_available, Toast.LENGTH_LONG)
                            .show();
                } else if (Shares.isOnDisconnectedShare(file, context)) {
                    Storages.removeFromOpenStoragesOnShare(Shares
                            .getInstance().getRoot(file.getUri()));
                    Toast.makeText(context, R.string.share_not_connected,
                            Toast.LENGTH_LONG).show();
                    navbar.cd(PrimaryStorage.getPrimaryStorageRoot());
                } else if (file.canRead()) {
                    navbar.cd(file);
                } else if (!NavigationGroups.getFakeFolders().contains(file)) {
                    Toast.makeText(context, R.string.folder_unreadable, Toast.LENGTH_LONG).show();
                }

            }
        });
        tempButton.setOnLongClickListener(this);

        tempButton.setBackgroundDrawable(getItemBackgroundDrawable(context, file));

        // horizontal padding for text buttons
        if (tempButton instanceof Button) {
            // ImageButton derives from ImageView, not Button, so icon buttons keep their own
            // padding.
            int buttonPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                    getDisplayMetrics(context));
            tempButton.setPadding(buttonPadding, tempButton.getPaddingTop(), buttonPadding,
                    tempButton.getPaddingBottom());
        }

        return tempButton;
    }

    /**
     * NativeFile buttons use the secure theme colour. Root buttons get the semi-straight shape and
     * the others the skewed shape, tinted through Themer.
     */
    private Drawable getItemBackgroundDrawable(Context context, IFile file) {
        int color;
        if (file instanceof NativeFile) {
            color = getPathBarItemColorSecure();
        } else {
            color = getPathBarItemColor(context);
        }

        if (isFirstButtonInPath(context, file)) {
            return Themer.colorDrawable(getContext(), getSemiStraightMaskDrawable(context), color);
        } else {
            return Themer.colorDrawable(getContext(), getSkewedMaskDrawable(context), color);
        }
    }

    /**
     * Straight-edged variant of the same mask, wrapped with the same touch feedback layer.
     */
    public static Drawable getSquareMaskDrawable(Context context) {
        Drawable d = context.getResources().getDrawable(R.drawable.btn_pathbar_straight);
        d = wrapForTouchFeedback(context, d);
        return d;
    }

    private Drawable getSemiStraightMaskDrawable(Context context) {
        Drawable d = context.getResources().getDrawable(R.drawable.btn_pathbar_semiskewed);
        d = wrapForTouchFeedback(context, d);
        return d;
    }

    private Drawable getSkewedMaskDrawable(Context context) {
        Drawable d = context.getResources().getDrawable(R.drawable.btn_pathbar_skewed);
        d = wrapForTouchFeedback(context, d);
        return d;
    }

    private void configureMaskDrawablePaint(ShapeDrawable md) {
        md.getPaint().setAntiAlias(true);
        md.getPaint().setStyle(Paint.Style.FILL);
        md.getPaint().setColor(0xFFFFFFFF);
    }

    /**
     * Stacks the shape under the themed selection indicator so presses show on top of the tinted
     * shape. mutate gives this layer its own state, apart from other drawables loaded from the
     * same resource.
     */
    private static Drawable wrapForTouchFeedback(Context context, Drawable base) {
        Drawable[] layers = {base, getTouchFeedbackDrawable(context).mutate()};
        LayerDrawable layerDrawable = new LayerDrawable(layers);
        layerDrawable = new LayerDrawable(layers);
        return layerDrawable;
    }

    /**
     * Resolves the theme's listChoiceBackgroundIndicator attribute to a drawable resource through
     * Themer.
     */
    private static Drawable getTouchFeedbackDrawable(Context context) {
        return context.getResources().getDrawable(
                Themer.getThemedResourceId(context, android.R.attr.listChoiceBackgroundIndicator));
    }

    /**
     * Reads the colour through a theme attribute, so it follows the active theme; static, so
     * callers outside a layout can use it.
     */
    public static int getPathBarItemColor(Context context) {
        return context.getResources().getColor(Themer.getThemedResourceId(context, R.attr.pathBarItemColor));
    }

    private int getPathBarItemColorSecure() {
        return this.getContext().getResources().getColor(Themer.getThemedResourceId(this.getContext(), R.attr.pathBarItemColorSecure));
    }

    private static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

}
