/*
 * Array-backed adapter for the local video grid. Each cell shows the first image in the item's
 * metadata through ImageLoader, plus a title label that is visible only while the
 * display-file-names flag is set. setData replaces the whole contents at once.
 */
package com.dalvodor.castaway.browser;

import android.content.Context;
import android.net.Uri;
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

public class VideoListAdapter extends ArrayAdapter<MediaInfo> {

    private final Context mContext;
    private boolean mDisplayFileNames;

    public VideoListAdapter(Context context) {
        // Passes 0 as the resource because getView inflates browse_row itself.
        super(context, 0);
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
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder holder;
        // The holder pattern lets recycled cells skip the findViewById lookups; the holder is kept
        // in the view's tag.
        MediaInfo item = getItem(position);
        MediaMetadata mm = item.getMetadata();
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.browse_row, parent, false);
            holder = new ViewHolder();
            holder.imgView = (ImageView) convertView
                    .findViewById(R.id.imageView1);
            holder.textViewFileName = (TextView) convertView
                    .findViewById(R.id.textViewFileName);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        // Visibility is set on every bind, because a recycled cell keeps the previous item's
        // setting.
        if(mDisplayFileNames == true){
        	holder.textViewFileName.setVisibility(View.VISIBLE);
        } else {
        	holder.textViewFileName.setVisibility(View.GONE);
        }
        
        
        String title = mm.getString(MediaMetadata.KEY_TITLE);
        holder.textViewFileName.setText(title);

        // Each item's metadata must carry at least one image; the first image's URL becomes the
        // thumbnail.
        Uri url = mm.getImages().get(0).getUrl();
        ImageLoader.getInstance()
                .displayImage(url.toString(), holder.imgView);
        return convertView;
    }

    /**
     * Clears the adapter and then adds each item in order; null leaves it empty. An exception part
     * way through is printed, and the items added before it stay in the adapter.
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

    private class ViewHolder {
        ImageView imgView;
        TextView textViewFileName;
    }
}
