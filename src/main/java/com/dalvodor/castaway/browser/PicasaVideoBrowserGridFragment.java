/*
 * Shows one album's videos in a grid that loads page by page through VideoProvider, using the same
 * paging flow as the image grid. Tapping a video sends it straight to the cast controller. A user
 * without premium who has passed the view limit gets a purchase dialog instead, and each click
 * that gets through raises the view count. There is no loading flag, so clicks are handled while a
 * page is loading.
 */
package com.dalvodor.castaway.browser;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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

public class PicasaVideoBrowserGridFragment extends Fragment {
	private PagingGridView mGridView;

	private boolean mHasMoreItems;

	private PicasaImageListAdapter mAdapter;

	/**
	 * Index of the next page to request, counting from 1. It grows by VideoProvider.PAGE_SIZE
	 * after each successful load.
	 */
	private int mStartIndex = 1;

	private String mAlbumUrl;
	
	public PicasaVideoBrowserGridFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Paging state is reset every time the view is built, so a rebuilt view starts again from
		// the first page.
		mHasMoreItems = true;	
		mStartIndex = 1;
		
		View rootView = inflater.inflate(R.layout.fragment_paging_image_browser,
				container, false);
		
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    	boolean displayFileNames = prefs.getBoolean("prefDisplayFileNames", false);

		mGridView = (PagingGridView) rootView.findViewById(R.id.gridview);
		mGridView.setHasMoreItems(true);
		mGridView.setPagingableListener(new PagingGridView.Pagingable() {
			@Override
			public void onLoadMoreItems() {
				// Once a page comes back empty, mHasMoreItems is false and the grid is told to
				// stop loading.
				if(mHasMoreItems) {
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
		mAdapter.setDisplayFileNames(displayFileNames);
		mGridView.setAdapter(mAdapter);

		mGridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The premium status decides below whether the view limit applies.
				boolean isPremium = BaseActivity.isPremiumVersion(getActivity());

            	// Positions at or past the adapter's count have no item, so those clicks are
            	// dropped.
            	if (position >= mAdapter.getCount()) {
            		return;
            	}
            	
        		MediaInfo selectedMedia = mAdapter.getItem(position);

        		// Because !isPremium must hold, the inner isPremium is always false here and the
        		// test reduces to the limit check. A premium user always navigates; a non-premium
        		// user sees the dialog only once the limit is exceeded.
        		if(!isPremium && (isPremium || CastApplication.isPicasaVideoViewLimitExceeded())) {
        			DialogHelper.showSocialPurchasePremiumDialog(getActivity());
        		} else {
        			handleNavigation(position, selectedMedia);
        			// The count rises after navigation is attempted for any click that passed the
        			// limit check.
        			CastApplication.incrementPicasaVideoViewCount();
        		}
			}
		});

		mAlbumUrl = getArguments().getString("ALBUM_URL");
		return rootView;
	}

	/**
	 * Small and unknown screens get 2 columns, large and xlarge get 4, and normal screens get 2
	 * with file names shown or 3 without.
	 */
	private int getNumColumns() {
		int columnCount = 2;
		int screenLayout = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);

    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    	boolean displayFileNames = prefs.getBoolean("prefDisplayFileNames", false);

		switch (screenLayout) {
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
			columnCount = 2;
			break;
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			columnCount = displayFileNames ? 2 : 3;
			break;
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			columnCount = 4;
			break;
		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			columnCount = 4;
			break;
		default:
			columnCount = 2;
		}
		return columnCount;
	}

	/**
	 * Without a connected cast device only a toast appears; otherwise the cast controller starts
	 * at position 0 and autoplays.
	 */
	private void handleNavigation(int pos, MediaInfo item) {
		VideoCastManager castManager = CastApplication.getVideoCastManager(getActivity());
		if (!castManager.isConnected()) {
			Toast.makeText(getActivity(), "Please connect to a Chromecast device", Toast.LENGTH_SHORT).show();
		} else {
            castManager.startCastControllerActivity(getActivity(), item, 0, true);
		}
	}

    private class PicasaAsyncTask extends SafeAsyncTask<List<MediaInfo>> {

        @Override
        protected void onPreExecute() throws Exception {
            super.onPreExecute();
        }

        @Override
        public List<MediaInfo> call() throws Exception {
            return new VideoProvider().buildPicasaVideos(getActivity(), mAlbumUrl, mStartIndex);
        }

        @Override
        protected void onSuccess(List<MediaInfo> newItems) throws Exception {
            super.onSuccess(newItems);
            
            // The index moves before the next request, so the second page starts at 1 + PAGE_SIZE.
            mStartIndex += VideoProvider.PAGE_SIZE;
            
            // Reattaches the adapter if the grid no longer has one.
            if (mGridView.getAdapter() == null) {
            	mGridView.setAdapter(mAdapter);
            }

            // An empty page ends paging; otherwise the new items go to the grid.
            mHasMoreItems = newItems.size() > 0;
            mGridView.onFinishLoading(mHasMoreItems, newItems);
        }

        @Override
        protected void onFinally() throws RuntimeException {
        	super.onFinally();
        }

    }
}
