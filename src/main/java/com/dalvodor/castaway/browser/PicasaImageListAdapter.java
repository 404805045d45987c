/*
 * Adapter for the paging grid, backed by the items list it inherits. Each cell shows the image
 * found at the metadata key "MEDIA_PATH" through ImageLoader. It also shows a title label, which
 * is visible only while the display-file-names flag is set.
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

public class PicasaImageListAdapter extends PagingBaseAdapter<MediaInfo> {

    private final Context mContext;
    /**
     * Read on every getView call, so a change affects only cells bound after it.
     */
    private boolean mDisplayFileNames;

    public PicasaImageListAdapter(Context context) {
        super();
        mContext = context;
    }
    
    public void setDisplayFileNames(boolean flag){
    	mDisplayFileNames = flag;
    }
    
    public boolean getDisplayFileNames(){
    	return mDisplayFileNames;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder holder;
        // The position must be below getCount(), because getItem indexes the list directly.
        MediaInfo item = getItem(position);
        MediaMetadata mm = item.getMetadata();
        
        // Resuse the view if possible
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.browse_row, parent, false);
            holder = new ViewHolder();
            holder.imgView = (ImageView) convertView
                    .findViewById(R.id.imageView1);
            holder.textViewFileName = (TextView) convertView
                    .findViewById(R.id.textViewFileName);
            // Storing the holder on the view lets recycled cells skip the findViewById lookups.
            convertView.setTag(holder);
    
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        // The image URL is kept in metadata under the custom key MEDIA_PATH and is passed straight
        // to the image loader.
        String url = mm.getString("MEDIA_PATH");
        String title = mm.getString(MediaMetadata.KEY_TITLE);
        holder.textViewFileName.setText(title);
        
        // Visibility is set on every bind, because a recycled cell still has the previous item's
        // visibility.
        if(mDisplayFileNames == true){
        	holder.textViewFileName.setVisibility(View.VISIBLE);
        } else {
        	holder.textViewFileName.setVisibility(View.GONE);
        }

        ImageLoader.getInstance().displayImage(url, holder.imgView);
        return convertView;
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
        // The id equals the position, so an item's id changes if items before it are removed.
        return position;
    }

    private class ViewHolder {
        ImageView imgView;
        TextView textViewFileName;
    }

	/**
	 * Returns the adapter's own list object, so callers see items the grid adds later.
	 */
	public List<MediaInfo> getItems() {
		return this.items;
	}
	
	
}
