/*
 * Base list adapter that keeps an in-memory list of IFile items and binds each one to a row with
 * an icon and up to three text lines. getView wraps the item in a FileHolder and asks the subclass
 * hooks for the icon and the second and third lines, so subclasses only vary those. Thumbnail
 * loads start only while setScrolling(true) is not in effect. Every mutator calls
 * notifyDataSetChanged after changing the list.
 */
package com.selberen.bestcrypt.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selberen.bestcrypt.AppContext;
import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.comparator.file.FileComparators;
import com.selberen.bestcrypt.file.FileHolder;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.container.NativeFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class LoaderListAdapter extends BaseAdapter {

    /**
     * Backing list; getItems returns this same instance, so changes made through it do not trigger
     * notifyDataSetChanged.
     */
    private ArrayList<IFile> mItems = new ArrayList<IFile>();
    private OnItemToggleListener mOnItemToggleListener;
    /**
     * Set through setScrolling; while it is true, getView starts no thumbnail loads.
     */
    private boolean isScrolling = false;

    protected OnItemToggleListener getOnItemToggleListener() {
        return mOnItemToggleListener;
    }

    public void setOnItemToggleListener(OnItemToggleListener onItemToggleListener) {
        this.mOnItemToggleListener = onItemToggleListener;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public IFile getItem(int position) {
        // Positions at or past the end return null instead of throwing; negative positions still
        // reach ArrayList.get and throw.
        if (position < mItems.size()) {
            return mItems.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an item's id changes when items before it are added or removed.
        return position;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        IFile file = getItem(position);
        // Recycled rows are reused as they are; only new rows are inflated, and newView attaches
        // the ViewHolder tag that is read below.
        if (convertView == null) {
            convertView = newView(context);
        }

        // The position must hold an item: a null from getItem would fail on file.getName().
        FileHolder holder = new FileHolder(file, context, file.getName());
        final ViewHolder vh = (ViewHolder) convertView.getTag();
        vh.initTime = System.currentTimeMillis();
        vh.icon.setImageDrawable(getImageDrawable(context, holder));
        vh.primaryInfo.setText(holder.getFile().getVisibleName());
        vh.secondaryInfo.setText(getSecondaryInfo(context, holder));
        vh.tertiaryInfo.setText(getTertiaryInfo(context, holder));
        // Thumbnails load only when the list is not scrolling and the holder reports that it needs
        // an icon; NativeFile items use a different loader from AppContext than other files.
        if (!isScrolling && holder.shouldLoadIcon(context)) {
            AppContext appContext = (AppContext) context.getApplicationContext();
            appContext.getThumbnailLoader(holder.getFile() instanceof NativeFile).loadImage(holder, vh);
        }
        // The click handler reads the position back from this tag at click time, so a recycled
        // icon reports the row it was last bound to.
        vh.icon.setTag(position);
        vh.icon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mOnItemToggleListener != null) {
                    Integer position = (Integer) v.getTag();
                    mOnItemToggleListener.onItemToggle(position);
                }
            }
        });

        // Icon taps are reported only when a listener is set; otherwise the icon is made
        // unclickable.
        vh.icon.setClickable(mOnItemToggleListener != null);

        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    private View newView(Context context) {
        // Inflated with a null parent, so the layout params of the layout's root are not applied
        // by the list.
        View convertView = LayoutInflater.from(context).inflate(R.layout.list_item_file, null);
        ViewHolder vh = new ViewHolder((ImageView) convertView.findViewById(R.id.icon),
                (TextView) convertView.findViewById(R.id.primary_info),
                (TextView) convertView.findViewById(R.id.secondary_info),
                (TextView) convertView.findViewById(R.id.tertiary_info));
        convertView.setTag(vh);

        return convertView;
    }

    protected abstract String getSecondaryInfo(Context context, FileHolder fileHolder);

    /**
     * The default is no third line; subclasses override it.
     */
    protected String getTertiaryInfo(Context context, FileHolder fileHolder) {
        return null;
    }

    /**
     * The default icon is FileHolder.getBestIcon; subclasses replace or decorate it.
     */
    protected Drawable getImageDrawable(Context context, FileHolder fileHolder) {
        return fileHolder.getBestIcon();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Replaces all items in the order given, without the sorting that addAll applies.
     */
    public void setData(List<IFile> data) {
        mItems.clear();
        mItems.addAll(data);
        notifyDataSetChanged();
    }

    public void clearData() {
        mItems.clear();
        notifyDataSetChanged();
    }

    public void add(IFile e) {
        mItems.add(e);
        notifyDataSetChanged();
    }

    public void addAll(List<IFile> e) {
        mItems.addAll(e);
        // After appending, the whole list is re-sorted with the FileComparators comparator for 0,
        // true, so new items land in sorted position rather than at the end.
        Collections.sort(mItems, FileComparators.getForFile(0, true));
        notifyDataSetChanged();
    }

    /**
     * Removal relies on IFile.equals and drops only the first match.
     */
    public void remove(IFile file) {
        mItems.remove(file);
        notifyDataSetChanged();
    }

    public void setScrolling(boolean scrolling) {
        this.isScrolling = scrolling;
    }

    /**
     * Linear search by equals that returns 0 when nothing matches, the same value as a match in
     * the first position.
     */
    public int getItemPosition(IFile fileHolder) {
        for (int i = 0; i < mItems.size(); i++) {
            IFile f = mItems.get(i);
            if (f.equals(fileHolder)) {
                return i;
            }
        }
        return 0;
    }

    public ArrayList<IFile> getItems() {
        return mItems;
    }
}
