/*
 * Shows a paging grid of the images in one album, named by the ALBUM_URL argument, and opens the
 * full-screen cast viewer for a tapped image. Each load task asks for the page named by mNextPage.
 * That cursor starts as the album URL and is then replaced by the NEXT_PAGE value on the last item
 * of each page. After every load, the adapter's item list is handed to FacebookViewActivity as its
 * shared media list, so a tapped position indexes the same list there. Taps are ignored while a
 * load is running.
 */
package com.dalvodor.castaway.browser;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.google.android.gms.cast.MediaInfo;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.dalvodor.castaway.CastApplication;
import com.dalvodor.castaway.FacebookViewActivity;
import com.dalvodor.castaway.PagingGridView.PagingGridView;
import com.dalvodor.castaway.R;
import com.dalvodor.castaway.utils.SafeAsyncTask;

import java.util.List;

/**Handles the display of all Facebook images
 */
public class FacebookImageBrowserGridFragment extends Fragment {
    
    private PicasaImageListAdapter mAdapter;
    private boolean mHasMoreItems;
    private PagingGridView mGridView;
    private String mNextPage = null;
    /**
     * Set in onPreExecute and cleared in onFinally, so it covers the whole task, whether it
     * succeeds or fails.
     */
    private boolean mFacebookDataLoading;
    /**
     * Album URL from the fragment arguments; it is only used to seed mNextPage.
     */
    private String mAlbumUrl;

    @SuppressLint("WrongViewCast")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mHasMoreItems = true;
        View rootView = inflater.inflate(R.layout.fragment_paging_image_browser, container, false);
        
        // The same preference also decides the column count on normal screens in getNumColumns.
        boolean displayFileNames = PreferenceManager.getDefaultSharedPreferences(
                getActivity()).getBoolean("prefDisplayFileNames", false);

        mGridView = (PagingGridView) rootView.findViewById(R.id.gridview);
        mGridView.setHasMoreItems(true);
        mGridView.setPagingableListener(new PagingGridView.Pagingable() {
            @Override
            public void onLoadMoreItems() {
                if (mHasMoreItems) {
                    new FacebookAsyncTask().execute();
                } else {
                    mGridView.onFinishLoading(false, null);
                }
            }
        });

        mGridView.setNumColumns(getNumColumns());
        mGridView.setHorizontalSpacing(4);
        mGridView.setVerticalSpacing(4);
        mGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);

        // This adapter's item list is what gets shared with the viewer activity after each load.
        mAdapter = new PicasaImageListAdapter(getActivity());
        mAdapter.setDisplayFileNames(displayFileNames);
        
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if(position<mAdapter.getCount()){
                    // Taps during a load are ignored, so the viewer is not started while a running
                    // load is about to pass the list on again.
                    if (!mFacebookDataLoading) {
                        MediaInfo selectedMedia = mAdapter.getItem(position);
                        handleNavigation(position, selectedMedia, false);
                    }
                }
            }
        });
        
        // The arguments must carry ALBUM_URL; it becomes the cursor for the first load.
        mAlbumUrl = getArguments().getString("ALBUM_URL");
        mNextPage = mAlbumUrl;        
        mGridView.setAdapter(mAdapter);
        return rootView;
    }    
    
    /**
     * Small screens get 2 columns, and normal screens get 2 with file names shown and 3 without.
     * Large and extra-large screens get 4, and any other size gets 2.
     */
    private int getNumColumns() {
        int screenSize = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
        int numCols = 0;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean displayFileNames = prefs.getBoolean("prefDisplayFileNames", false);

        switch(screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                numCols = 2;
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                if(displayFileNames)
                    numCols = 2;
                else
                    numCols = 3;
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                numCols = 4;
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                numCols = 4;
                break;
            default:
                numCols = 2;
        }
        return numCols;
    }
    
    /**
     * Opens the viewer only while a cast receiver is connected, passing it the tapped position and
     * the current cursor; otherwise it shows a toast.
     */
    private void handleNavigation(int position, MediaInfo photo, boolean autoStart) {
        final VideoCastManager castManager = CastApplication.getVideoCastManager(getActivity());
        
        if (castManager.isConnected()) {
            final Intent intent = new Intent(getActivity(), FacebookViewActivity.class);
            intent.putExtra("IMAGE_STARTING_POS", position);
            // After the first load this is the cursor for the next page, not the original album
            // URL, and it is null once the album has no more pages.
            intent.putExtra("ALBUM_URL", mNextPage);
            getActivity().startActivity(intent);
        } else {
            Toast.makeText(getActivity(), "Please connect to a Chromecast device", Toast.LENGTH_SHORT).show();
        }
    }
    
    private class FacebookAsyncTask extends SafeAsyncTask<List<MediaInfo>> {

        @Override
        protected void onPreExecute() throws Exception {
            super.onPreExecute();
            mFacebookDataLoading = true;
        }

        @Override
        public List<MediaInfo> call() throws Exception {
            return new ImageProvider().buildFacebookImages(getActivity(), mNextPage);
        }

        @Override
        protected void onSuccess(List<MediaInfo> newItems) throws Exception {
            super.onSuccess(newItems);                
                if (newItems != null && newItems.size() > 0) {
                    // As in the album grid, the last item's NEXT_PAGE value carries on the paging.
                    // A missing value, or an empty or null result, sets both the cursor and the
                    // flag to stop.
                    if (newItems.get(newItems.size() - 1).getMetadata()
                            .containsKey("NEXT_PAGE")) {
                        mNextPage = newItems.get(newItems.size() - 1)
                                .getMetadata().getString("NEXT_PAGE");
                        mHasMoreItems = true;
                    } else {
                        mNextPage = null;
                        mHasMoreItems = false;
                    }
                } else {
                    mNextPage = null;
                    mHasMoreItems = false;
                }

            if (mGridView.getAdapter() == null) {
                mGridView.setAdapter(mAdapter);
            }

            // Passes the adapter's current item list to the viewer activity, so a grid position
            // tapped later indexes the same list there.
            FacebookViewActivity.setMediaInfoList(mAdapter.getItems());
            mGridView.onFinishLoading(mHasMoreItems, newItems);
        }

        @Override
        protected void onFinally() throws RuntimeException {
            super.onFinally();
            // Cleared here rather than in onSuccess, so taps work again even after a failed load.
            mFacebookDataLoading = false;
        }

    }

}
