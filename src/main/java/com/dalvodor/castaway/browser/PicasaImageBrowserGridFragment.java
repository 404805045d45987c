/*
 * Shows one album's images in a grid that loads page by page. When the grid asks for more items, a
 * background task fetches the page starting at mStartIndex and moves the index forward. It then
 * passes the adapter's list to PicasaViewActivity and hands the new items to the grid. Tapping a
 * cell opens PicasaViewActivity at that position, but only while a cast device is connected and no
 * page load is running. The loading flag is raised in onPreExecute and lowered in onFinally.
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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.Toast;

import com.google.android.gms.cast.MediaInfo;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.dalvodor.castaway.BaseActivity;
import com.dalvodor.castaway.CastApplication;
import com.dalvodor.castaway.PagingGridView.PagingGridView;
import com.dalvodor.castaway.PicasaViewActivity;
import com.dalvodor.castaway.R;
import com.dalvodor.castaway.utils.SafeAsyncTask;

import java.util.List;

public class PicasaImageBrowserGridFragment extends Fragment {
	private PagingGridView mGridView;

	private boolean mHasMoreItems;

	private PicasaImageListAdapter mAdapter;

	/**
	 * Index of the next page to request, counting from 1. It grows by ImageProvider.PAGE_SIZE
	 * after each successful load, so the second request starts at 1 + PAGE_SIZE. It is also sent
	 * to the viewer activity.
	 */
	private int mStartIndex = 1;

	private String mAlbumUrl;

	/**
	 * True from onPreExecute until onFinally of a page load; the click handler ignores taps while
	 * it is set.
	 */
	private boolean mPicasaDataLoading;
	
	public PicasaImageBrowserGridFragment() {
	}

	@SuppressLint("WrongViewCast")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Paging state is reset every time the view is built, so a rebuilt view asks for the first
		// page again.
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
				// mHasMoreItems turns false after a page comes back empty; from then on the grid
				// is told to stop instead of starting another task.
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
				BaseActivity.isPremiumVersion(getActivity());

            	// Positions at or past the adapter's count have no item behind them, so those
            	// clicks are dropped.
            	if (position >= mAdapter.getCount()) {
            		return;
            	}
            	
            	if (!mPicasaDataLoading) {
            		MediaInfo selectedMedia = mAdapter.getItem(position);
            		handleNavigation(position, selectedMedia, false);
            	}
			}
		});

		// The album URL is read from the fragment arguments; both the load task and
		// handleNavigation use it.
		mAlbumUrl = getArguments().getString("ALBUM_URL");
		return rootView;
	}

	/**
	 * Picks the column count from the screen-size bucket. Small and unknown sizes get 2 and large
	 * or xlarge get 4. Normal screens get 2 when file names are shown and 3 when they are not.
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
	 * Shows a toast when no cast device is connected; otherwise starts the viewer with the tapped
	 * position, the current start index and the album URL.
	 */
	private void handleNavigation(int pos, MediaInfo item, boolean autoStart) {
		VideoCastManager castManager = CastApplication.getVideoCastManager(getActivity());
		if (!castManager.isConnected()) {
			Toast.makeText(getActivity(), "Please connect to a Chromecast device", Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent(getActivity(), PicasaViewActivity.class);
			intent.putExtra("IMAGE_STARTING_POS", pos);
			intent.putExtra("PICASA_QUERY_START_INDEX", mStartIndex);
			intent.putExtra("ALBUM_URL", mAlbumUrl);
			getActivity().startActivity(intent);
		}
	}

    private class PicasaAsyncTask extends SafeAsyncTask<List<MediaInfo>> {

        @Override
        protected void onPreExecute() throws Exception {
            super.onPreExecute();
            mPicasaDataLoading = true;
        }

        @Override
        public List<MediaInfo> call() throws Exception {
            return new ImageProvider().buildPicasaImages(getActivity(), mAlbumUrl, mStartIndex);
        }

        @Override
        protected void onSuccess(List<MediaInfo> newItems) throws Exception {
            super.onSuccess(newItems);
            
            // The index moves before the next request is made, so each load asks for the following
            // page.
            mStartIndex += ImageProvider.PAGE_SIZE;
            
            // Reattaches the adapter if the grid no longer has one.
            if (mGridView.getAdapter() == null) {
            	mGridView.setAdapter(mAdapter);
            }
            
            // Hands the viewer the same list object the adapter holds, at the moment this page
            // finishes loading.
            PicasaViewActivity.setMediaInfoList(mAdapter.getItems());
            
            // A non-empty page means there may be more; an empty one ends paging.
            mHasMoreItems = newItems.size() > 0;
            mGridView.onFinishLoading(mHasMoreItems, newItems);
        }

        @Override
        protected void onFinally() throws RuntimeException {
        	super.onFinally();
        	// Lowering the flag here re-enables item clicks once the load has ended.
        	mPicasaDataLoading = false;
        }

    }
}
