/*
 * Lists Facebook video categories in a grid and reports the tapped one to a listener. onCreateView
 * builds the grid with file names always shown. The grid's first load request runs a
 * FacebookAsyncTask that fetches every category through VideoProvider in one call. After that
 * mHasMoreItems is false, so later requests end without fetching. Taps are forwarded through
 * onAlbumClick to the AlbumClick set by setOnAlbumClickListener.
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

public class FacebookVideoTypeBrowserGridFragment extends Fragment {
    private PagingGridView mGridView;
    private FacebookImageListAdapter mAdapter;
    private boolean mHasMoreItems;
    /**
     * Must be set with setOnAlbumClickListener before any tap; with a null listener onAlbumClick
     * throws.
     */
    private AlbumClick mListener;

    private void onAlbumClick(MediaInfo mediaInfo) {
        mListener.albumClick(mediaInfo);
    }

    /**
     * Callback for a tapped category; the receiver gets the MediaInfo the adapter holds at that
     * position.
     */
    public interface AlbumClick {
        void albumClick(MediaInfo mediaInfo);
    }

    public void setOnAlbumClickListener(AlbumClick listener) {
        mListener = listener;
    }

    @Override
    @SuppressLint("WrongViewCast")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mHasMoreItems = true;
        View rootView = inflater.inflate(R.layout.fragment_paging_image_browser, container, false);

        mGridView = (PagingGridView) rootView.findViewById(R.id.gridview);

        mGridView.setHasMoreItems(true);
        mGridView.setPagingableListener(new PagingGridView.Pagingable() {
            @Override
            public void onLoadMoreItems() {
                // After the single fetch succeeds this is false, so the grid is told there is
                // nothing more and no second task starts.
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
        // File names are shown unconditionally here, without reading the prefDisplayFileNames
        // preference.
        mAdapter.setDisplayFileNames(true);
        mGridView.setAdapter(mAdapter);

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // Ignores taps at positions at or beyond the adapter's item count.
                if (position < mAdapter.getCount()) {
                    MediaInfo selectedMedia = mAdapter.getItem(position);
                    onAlbumClick(selectedMedia);
                }
            }
        });

        return rootView;
    }

    /**
     * Normal screens get 2 columns here too, because titles are always shown; large and xlarge get
     * 4, and everything else gets 2.
     */
    private int getNumColumns() {
        int numColumns = 2;
        int screenLayout = getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;

        switch (screenLayout) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                numColumns = 2;
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                numColumns = 2;
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                numColumns = 4;
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                numColumns = 4;
                break;
            default:
                numColumns = 2;
        }

        return numColumns;

    }

    private class FacebookAsyncTask
            extends
            SafeAsyncTask<List<MediaInfo>> {

        @Override
        protected void onPreExecute() throws Exception {
            super.onPreExecute();
        }

        public List<MediaInfo> call() throws Exception {

            // Takes no page address, because all categories come back from this one call.
            return new VideoProvider().buildFacebookVideoTypes(getActivity());
        }

        @Override
        protected void onSuccess(List<MediaInfo> newItems) throws Exception {

            super.onSuccess(newItems);

            if (mGridView.getAdapter() == null)
                mGridView.setAdapter(mAdapter);

            // Cleared on every success, so the list counts as complete after one fetch whatever it
            // contains, even null or empty.
            mHasMoreItems = false;

            mGridView.onFinishLoading(mHasMoreItems, newItems);
        }

        @Override
        protected void onFinally() throws RuntimeException {
            super.onFinally();
        }

    }
}
