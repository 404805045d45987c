/*
 * Adapts a list of MediaInfo items to grid cells that show an image and an optional title. getView
 * reuses recycled cells through a ViewHolder stored in the view's tag. It loads the image from the
 * item's MEDIA_PATH metadata and shows or hides the title by the display flag. setData replaces
 * the whole list.
 */
package com.dalvodor.castaway.browser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dalvodor.castaway.R;

import java.util.List;

public class ImageListAdapter extends ArrayAdapter<MediaInfo> {
    private final Context mContext;
    /**
     * Read on every getView call, so a change shows up once cells are redrawn.
     */
    private boolean mDisplayFileNames;

    public ImageListAdapter(final Context context) {
        super(context, 0);
        this.mContext = context;
    }

    public void setDisplayFileNames(boolean display) {
        mDisplayFileNames = display;
    }

    public boolean getDisplayFileNames() {
        return mDisplayFileNames;
    }

    /**
     * Caches a cell's child views so that recycled cells skip findViewById.
     */
    private class ViewHolder {
        ImageView imgView;
        TextView textViewFileName;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        String url = null;

        MediaInfo item = getItem(position);
        MediaMetadata metadata = item.getMetadata();
        ViewHolder holder;

        // A cell is inflated only when there is none to recycle; a recycled cell must carry the
        // ViewHolder stored here.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.browse_row, parent, false);
            holder = new ViewHolder();
            holder.imgView = (ImageView) convertView.findViewById(R.id.imageView1);
            holder.textViewFileName = (TextView) convertView.findViewById(R.id.textViewFileName);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        url = metadata.getString("MEDIA_PATH");
        // The title is set even when it is hidden, so a recycled cell never keeps another item's
        // text when the flag turns on.
        holder.textViewFileName.setText(metadata.getString(MediaMetadata.KEY_TITLE));

        if (mDisplayFileNames) {
            holder.textViewFileName.setVisibility(View.VISIBLE);
        } else {
            holder.textViewFileName.setVisibility(View.GONE);
        }

        // Image fetching and display are left to the shared ImageLoader, which fills imgView from
        // url.
        ImageLoader.getInstance().displayImage(url, holder.imgView);

        return convertView;
    }

    /**
     * Clears first, so null gives an empty adapter and each call replaces the items rather than
     * appending to them.
     */
    public void setData(List<MediaInfo> data) {
        try {
            clear();
            if (data != null) {
                for (MediaInfo item : data) {
                    add(item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
