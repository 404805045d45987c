/*
 * Adapts a growing list of MediaInfo items to grid cells, each showing an image loaded from the
 * item's MEDIA_PATH metadata and an optional title. The items live in the inherited list that
 * addMoreItems extends, and getCount, getItem and getItems all read that same list. Row views are
 * recycled through a ViewHolder stored as each view's tag.
 */
package com.dalvodor.castaway.browser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dalvodor.castaway.PagingGridView.PagingBaseAdapter;
import com.dalvodor.castaway.R;

import java.util.List;

/**
 * Used to display the Facebook Items
 */
public class FacebookImageListAdapter extends PagingBaseAdapter<MediaInfo> {

    /**
     * Applied to each cell on every getView call, so a change shows on rows as they are next
     * bound.
     */
    private boolean mDisplayFileNames;
    private final Context mContext;

    public FacebookImageListAdapter(Context c) {
        mContext = c;
    }

    public void setDisplayFileNames(boolean displayFileNames) {
        mDisplayFileNames = displayFileNames;
    }

    public boolean getDisplayFileNames() {
        return mDisplayFileNames;
    }

    /** Custom ViewHolder class used to avoid repeated view lookups */
    private class ViewHolder {
        ImageView imgView;
        TextView textViewFileName;
    }

    /**
     * Returns a view for the item at the given position, reusing convertView when possible
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewHolder holder;

        // Read before the row is prepared, so position must be below getCount.
        MediaMetadata mm = getItem(position).getMetadata();

        // if we weren't given a view, inflate one
        if (row == null) {
            row = inflater.inflate(R.layout.browse_row, parent, false);

            holder = new ViewHolder();
            holder.imgView = (ImageView) row.findViewById(R.id.imageView1);
            holder.textViewFileName = (TextView) row.findViewById(R.id.textViewFileName);
            // Storing the holder on the row lets a recycled row skip the findViewById lookups.
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        final String url = mm.getString("MEDIA_PATH");
        // The title is always set, and only its visibility depends on mDisplayFileNames, so a
        // recycled row never keeps a stale title.
        holder.textViewFileName.setText(mm.getString(MediaMetadata.KEY_TITLE));

        if (mDisplayFileNames) {
            holder.textViewFileName.setVisibility(View.VISIBLE);
        } else {
            holder.textViewFileName.setVisibility(View.GONE);
        }

        // Show the image
        ImageLoader.getInstance().displayImage(url, holder.imgView);
        return row;
    }

    @Override
    public int getCount() {        
        return items.size();
    }

    @Override
    public MediaInfo getItem(int position) {        
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow position rather than the item.
        return position;
    }   

    /**
     * Returns the adapter's own list rather than a copy, so callers see items added later.
     */
    public List<MediaInfo> getItems() {
        return items;
    }
}
