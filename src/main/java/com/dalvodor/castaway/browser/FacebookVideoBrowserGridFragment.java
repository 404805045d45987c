/*
 * Shows one Facebook album's videos in a paging grid and casts the tapped video. onCreateView
 * builds the grid and adapter and seeds mNextPage with the ALBUM_URL argument. Each time the grid
 * asks for more items, a FacebookAsyncTask fetches the page at mNextPage through VideoProvider.
 * Its onSuccess reads the next page address from the last item's metadata, updates mNextPage and
 * mHasMoreItems, then hands the items to the grid. A tap checks premium status and the view limit
 * before sending the item to the cast manager.
 */
package com.dalvodor.castaway.browser;

import android.annotation.SuppressLint;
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
import com.dalvodor.castaway.BaseActivity;
import com.dalvodor.castaway.CastApplication;
import com.dalvodor.castaway.PagingGridView.PagingGridView;
import com.dalvodor.castaway.R;
import com.dalvodor.castaway.utils.DialogHelper;
import com.dalvodor.castaway.utils.SafeAsyncTask;

import java.util.List;

public class FacebookVideoBrowserGridFragment extends Fragment {
    private PagingGridView mGridView;
    private FacebookImageListAdapter mAdapter;
    private String mAlbumUrl;
    /**
     * Address of the page the next fetch will request; it starts as the album URL and becomes null
     * once a page carries no NEXT_PAGE entry.
     */
    private String mNextPage = null;
    /**
     * Whether another page can be fetched; set to true for each new view and updated by each
     * successful fetch.
     */
    private boolean mHasMoreItems;

    @Override
    @SuppressLint("WrongViewCast")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mHasMoreItems = true;
        View rootView = inflater.inflate(R.layout.fragment_paging_image_browser, container, false);

        boolean displayFileNames = PreferenceManager.getDefaultSharedPreferences(
                getActivity()).getBoolean("prefDisplayFileNames", false);
        mGridView = (PagingGridView) rootView.findViewById(R.id.gridview);

        mGridView.setHasMoreItems(true);
        mGridView.setPagingableListener(new PagingGridView.Pagingable() {
            @Override
            public void onLoadMoreItems() {
                // Once a fetch has ended paging, further requests start no task and just tell the
                // grid that loading is finished with nothing to add.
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
        mAdapter.setDisplayFileNames(displayFileNames);
        mGridView.setAdapter(mAdapter);

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                boolean isPremium = BaseActivity.isPremiumVersion(getActivity());

                // Clicks at positions at or beyond the adapter's item count are ignored.
                if (position < mAdapter.getCount()) {

                    // The condition holds only for a user who is not premium and has exceeded the
                    // Facebook video view limit, so premium users always go on to play.
                    if (!isPremium && (isPremium || CastApplication.isFacebookVideoViewLimitExceeded())) {
                        DialogHelper.showSocialPurchasePremiumDialog(getActivity());
                    } else {
                        MediaInfo selectedMedia = mAdapter.getItem(position);

                        handleNavigation(position, selectedMedia);
                        // The count is incremented after handleNavigation returns, including when
                        // it only showed the not-connected toast.
                        CastApplication.incrementFacebookVideoViewCount();
                    }
                }
            }
        });

        // Requires an arguments bundle: with none, getArguments() returns null and this line
        // throws. A missing ALBUM_URL key leaves mNextPage null for the first fetch.
        mAlbumUrl = getArguments().getString("ALBUM_URL");
        mNextPage = mAlbumUrl;
        return rootView;
    }

    /**
     * Picks the column count from the screen size class: small gets 2, normal gets 3 (or 2 when
     * file names are shown), large and xlarge get 4, and anything else gets 2.
     */
    private int getNumColumns() {
        int numColumns = 2;
        int screenLayout = getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;
        boolean displayFileNames = PreferenceManager.getDefaultSharedPreferences(
                getActivity()).getBoolean("prefDisplayFileNames", false);

        switch (screenLayout) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                numColumns = 2;
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                numColumns = (displayFileNames) ? 2 : 3;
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

    private void handleNavigation(int position, MediaInfo info) {
        VideoCastManager castManager = CastApplication.getVideoCastManager(getActivity());
        // Without a connected cast device nothing plays; the user only sees a toast.
        if (castManager.isConnected()) {
            castManager.startCastControllerActivity(getActivity(), info, 0, true);
        } else {
            Toast.makeText(getActivity(), "Please connect to a Chromecast device",
                    Toast.LENGTH_SHORT).show();
        }
    }

    private class FacebookAsyncTask
            extends
            SafeAsyncTask<List<MediaInfo>> {

        @Override
        protected void onPreExecute() throws Exception {
            super.onPreExecute();
        }

        public List<MediaInfo> call() throws Exception {

            // Runs off the main thread through SafeAsyncTask and fetches the page at mNextPage,
            // which the previous onSuccess set.
            return new VideoProvider().buildFacebookVideos(getActivity(), mNextPage);
        }

        @Override
        protected void onSuccess(List<MediaInfo> newItems) throws Exception {

            super.onSuccess(newItems);

            // Example: a page of 10 items whose tenth has NEXT_PAGE sets mNextPage to that value
            // and keeps paging; if the tenth lacks it, or the list is null or empty, paging stops.
            if (newItems != null && newItems.size() > 0) {
                // the last item carries the next page url, if there is one
                if (newItems.get(newItems.size() - 1).getMetadata().containsKey("NEXT_PAGE")) {
                    mNextPage = newItems.get(newItems.size() - 1).getMetadata().getString("NEXT_PAGE");
                    mHasMoreItems = true;
                } else {
                    mNextPage = null;
                    mHasMoreItems = false;
                }
            } else {
                mNextPage = null;
                mHasMoreItems = false;
            }

            // Re-attaches the adapter if the grid has none before the new items are handed over.
            if (mGridView.getAdapter() == null)
                mGridView.setAdapter(mAdapter);

            // Passes both the new items and the updated flag, so the grid knows whether to ask for
            // another page.
            mGridView.onFinishLoading(mHasMoreItems, newItems);
        }

        @Override
        protected void onFinally() throws RuntimeException {
            super.onFinally();
        }

    }
}
