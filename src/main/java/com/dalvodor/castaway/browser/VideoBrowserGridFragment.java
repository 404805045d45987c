/*
 * Shows the device's local videos in a fixed grid filled by a loader. Loader 0 runs
 * VideoItemLoader in the background, and onLoadFinished replaces the adapter's contents with the
 * result. Tapping a video registers its file path with CastApplication and then opens the cast
 * controller with autoplay, but only while a cast device is connected. Two static factories build
 * the fragment with an empty or a given argument Bundle.
 */
package com.dalvodor.castaway.browser;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.Toast;

import com.google.android.gms.cast.MediaInfo;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.dalvodor.castaway.CastApplication;
import com.dalvodor.castaway.R;

import java.util.List;

public class VideoBrowserGridFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<List<MediaInfo>> {

	private GridView mGridView;

	private VideoListAdapter mAdapter;
	
	public VideoBrowserGridFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_image_browser, container,
				false);
		
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    	boolean displayFileNames = prefs.getBoolean("prefDisplayFileNames", false);

		mGridView = (GridView) rootView.findViewById(R.id.gridview);
		// Fast scroll lets the user jump through long lists of local videos.
		mGridView.setFastScrollEnabled(true);

		mGridView.setNumColumns(getNumColumns());

		mGridView.setHorizontalSpacing(4);
		mGridView.setVerticalSpacing(4);
		mGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);

		mAdapter = new VideoListAdapter(getActivity());
		mAdapter.setDisplayFileNames(displayFileNames);
		mGridView.setAdapter(mAdapter);

		mGridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos,
					long id) {
				MediaInfo selectedMedia = mAdapter.getItem(pos);
				handleNavigation(selectedMedia, true);
			}
		});
		
        // The LoaderManager reuses an existing loader with id 0 and calls onCreateLoader only when
        // none exists, so the data survives view recreation. The result arrives in onLoadFinished.
        getLoaderManager().initLoader(0, null, this);
		return rootView;
	}

    @Override
    public void onResume() {
    	super.onResume();
    }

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

    @Override
    public void onLoadFinished(Loader<List<MediaInfo>> loader,
            List<MediaInfo> data) {
        // setData clears the adapter first, so a null result from a failed load leaves the grid
        // empty.
        mAdapter.setData(data);
        if (isResumed()) {
        }
    }

    @Override
    public void onLoaderReset(Loader<List<MediaInfo>> loader) {
        // Empties the adapter when the loader's data is no longer valid.
        mAdapter.setData(null);
    }
    
	/**
	 * Without a connected cast device only a toast appears. Otherwise the item's media path is
	 * stored with CastApplication before the cast controller starts.
	 */
	private void handleNavigation(MediaInfo item, boolean autoStart) {
		VideoCastManager castManager = CastApplication.getVideoCastManager(getActivity());
		if (!castManager.isConnected()) {
			Toast.makeText(getActivity(), "Please connect to a Chromecast device", Toast.LENGTH_SHORT).show();
		} else {
			// The path is read from the metadata key VideoProvider.KEY_MEDIA_PATH.
			String filePath = item.getMetadata().getString(VideoProvider.KEY_MEDIA_PATH);
			CastApplication.setFileToServe(filePath);
            castManager.startCastControllerActivity(getActivity(), item, 0, autoStart);
		}
	}
	
    @Override
    public Loader<List<MediaInfo>> onCreateLoader(int id, Bundle args) {
        return new VideoItemLoader(getActivity());
    }

	/**
	 * Gives the fragment an empty argument Bundle, so getArguments() returns a Bundle rather than
	 * null.
	 */
	public static VideoBrowserGridFragment newInstance() {
		VideoBrowserGridFragment f = new VideoBrowserGridFragment();
		Bundle b = new Bundle();
		f.setArguments(b);
		return f;
	}

	public static VideoBrowserGridFragment newInstance(Bundle b) {
		VideoBrowserGridFragment f = new VideoBrowserGridFragment();
		f.setArguments(b);
		return f;
	}

}
