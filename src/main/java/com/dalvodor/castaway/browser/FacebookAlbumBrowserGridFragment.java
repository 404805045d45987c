/*
 * Shows a paging grid of albums and passes a tapped album to a listener. Each time the grid asks
 * for more items, a task requests the next page of albums using the NEXT_PAGE cursor taken from
 * the last item of the previous page. The results go to the grid through onFinishLoading. When a
 * page comes back empty, or its last item has no NEXT_PAGE, paging stops and later load requests
 * finish at once with no items.
 */
package com.dalvodor.castaway.browser;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.google.android.gms.cast.MediaInfo;
import com.dalvodor.castaway.PagingGridView.PagingGridView;
import com.dalvodor.castaway.R;
import com.dalvodor.castaway.utils.SafeAsyncTask;

import java.util.List;

public class FacebookAlbumBrowserGridFragment extends Fragment  {

    private FacebookImageListAdapter mAdapter;
    /**
     * Cleared when a page lacks a NEXT_PAGE cursor; it is checked before another load task is
     * started.
     */
    private boolean mHasMoreItems;
    private PagingGridView mGridView;    
    /**
     * Null for the first request; after that it holds the NEXT_PAGE value from the last item of
     * the most recent page.
     */
    private String mNextPage = null; 
    
    /**
     * mListener must be set through setOnAlbumClickListener before the first tap reaches here,
     * because it is called without a check.
     */
    private void onAlbumClick(MediaInfo mediaInfo) { 
        mListener.albumClick(mediaInfo);
    }     
    
    public interface AlbumClick {
        public void albumClick(MediaInfo mediaInfo);
    }    
    
    private AlbumClick mListener;
    
    public void setOnAlbumClickListener(AlbumClick albumClick) {
        mListener = albumClick;
    }

    @SuppressLint("WrongViewCast")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Paging state is reset each time the view is created, so a recreated view starts again
        // from the first request.
        mHasMoreItems = true;
        mNextPage = null;
        View rootView = inflater.inflate(R.layout.fragment_paging_image_browser, container, false);
        mGridView = (PagingGridView) rootView.findViewById(R.id.gridview);
        mGridView.setHasMoreItems(true);
        mGridView.setPagingableListener(new PagingGridView.Pagingable() {
            @Override
            public void onLoadMoreItems() {
                // Once the last page is known, the grid is told that loading finished with no more
                // items, and no task is started.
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

        mAdapter = new FacebookImageListAdapter(getActivity());
        mAdapter.setDisplayFileNames(true);
        mGridView.setAdapter(mAdapter);

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Positions at or past the adapter's count are ignored.
                if(position<mAdapter.getCount()){
                    MediaInfo selectedMedia = mAdapter.getItem(position);
                    onAlbumClick(selectedMedia);
                }
            }
        });       

        return rootView;
    }   
    
    /**
     * Picks the column count from the screen size class: 4 on large and extra-large screens, and 2
     * on normal or any other size.
     */
    private int getNumColumns() {
        int screenSize = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
        int numCols = 0;


        switch(screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                numCols = 2;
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

    private class FacebookAsyncTask extends SafeAsyncTask<List<MediaInfo>> {

        @Override
        protected void onPreExecute() throws Exception {
            super.onPreExecute();
        }

        @Override
        public List<MediaInfo> call() throws Exception {
            // Passes the cursor saved by the previous onSuccess, or null for the first request.
            return new ImageProvider().buildFacebookAlbums(getActivity(), mNextPage);
        }

        @Override
        protected void onSuccess(List<MediaInfo> newItems) throws Exception {
            super.onSuccess(newItems);                
                if (newItems != null && newItems.size() > 0) {
                    // The cursor for the following page rides on the last item's metadata. A page
                    // whose last item has NEXT_PAGE keeps paging with that value; a page without
                    // it, or an empty or null result, ends paging.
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

            // The adapter was already set in onCreateView; this sets it again only if the grid has
            // none.
            if (mGridView.getAdapter() == null) {
                mGridView.setAdapter(mAdapter);
            }

            // Hands the new page and the paging flag to the grid.
            mGridView.onFinishLoading(mHasMoreItems, newItems);
        }

        @Override
        protected void onFinally() throws RuntimeException {
            super.onFinally();
        }

    }

}
