/*
 * Shows the signed-in account's Picasa albums in a paging grid and passes a tapped album to a
 * listener. When the grid asks for more, a PicasaAsyncTask loads the next page through
 * ImageProvider.buildPicasaAlbums. On success it moves mStartIndex on by PAGE_SIZE and hands the
 * page to the grid. An empty page ends paging, after which further load requests finish at once
 * with no items.
 */
package com.dalvodor.castaway.browser;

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

public class PicasaAlbumBrowserGridFragment extends Fragment {

    private PagingGridView mGridView;
    private PicasaImageListAdapter mAdapter;
    /**
     * 1 is the first Picasa start-index.
     */
    private int mStartIndex = 1;
    private boolean mHasMoreItems;
    /**
     * Must be set through setOnAlbumClickListener before the first tap, since onAlbumClick calls
     * it without a null check.
     */
    private AlbumClick mListener;

    private void onAlbumClick(MediaInfo item) {
        mListener.albumClick(item);
    }

    public void setOnAlbumClickListener(AlbumClick listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Paging state is reset each time the view is created, so a new view starts again from the
        // first album page.
        mHasMoreItems = true;
        mStartIndex = 1;
        View rootView = inflater.inflate(
                R.layout.fragment_paging_image_browser, container, false);

        mGridView = (PagingGridView) rootView.findViewById(R.id.gridview);
        mGridView.setHasMoreItems(true);
        mGridView.setPagingableListener(new PagingGridView.Pagingable() {
            @Override
            public void onLoadMoreItems() {
                // mHasMoreItems changes only in onSuccess; once a page comes back empty, the grid
                // is told to stop instead of starting another task.
                if (mHasMoreItems) {
                    new PicasaAsyncTask().execute();
                } else {
                    mGridView.onFinishLoading(false, null);
                }
            }
        });
        mGridView.setNumColumns(getNumColumns());
        mGridView.setHorizontalSpacing(4);
        mGridView.setVerticalSpacing(4);
        mGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        mAdapter = new PicasaImageListAdapter(getActivity());
        // Album entries show their titles on the grid, which are the Picasa album names.
        mAdapter.setDisplayFileNames(true);

        //prepare callbacks for item selection
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Positions at or beyond the adapter's item count are ignored rather than looked
                // up.
                if(position < mAdapter.getCount()) {
                    MediaInfo item = mAdapter.getItem(position);
                    onAlbumClick(item);
                }
            }
        });
        return rootView;
    }

    /**
     * Four columns on large and xlarge screens; two on normal, small and any other size.
     */
    private int getNumColumns() {
        int numColumns = 0;
        final int layoutSize = getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;

        switch (layoutSize) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                numColumns = 4;
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                numColumns = 4;
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                numColumns = 2;
                break;
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                numColumns = 2;
                break;
            default:
                numColumns = 2;
                break;
        }
        return numColumns;
    }

    public interface AlbumClick {
        public void albumClick(MediaInfo item);
    }

    private class PicasaAsyncTask extends SafeAsyncTask<List<MediaInfo>> {
        @Override
        protected void onPreExecute() throws Exception {
            super.onPreExecute();
        }

        @Override
        public List<MediaInfo> call() throws Exception {
            // buildPicasaAlbums blocks until its response arrives, so it runs here rather than in
            // onSuccess; a new ImageProvider per page gives each task its own mediaList.
            return new ImageProvider().buildPicasaAlbums(getActivity(), mStartIndex);
        }

        @Override
        protected void onSuccess(List<MediaInfo> itemsToAdd) throws Exception {
            super.onSuccess(itemsToAdd);

            // Example: a start of 1 loads albums 1 to 100 and the index becomes 101 for the next
            // page; it advances by PAGE_SIZE even when fewer items arrived.
            mStartIndex += ImageProvider.PAGE_SIZE;
            if (mGridView.getAdapter() == null) {
                mGridView.setAdapter(mAdapter);
            }
            // A page with no albums ends paging; a short but non-empty page still allows one more
            // request.
            mHasMoreItems = itemsToAdd.size() > 0;
            mGridView.onFinishLoading(mHasMoreItems, itemsToAdd);
        }

        @Override
        protected void onFinally() throws RuntimeException {
            super.onFinally();
        }
    }
}
