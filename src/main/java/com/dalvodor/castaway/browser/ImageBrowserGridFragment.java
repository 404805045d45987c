/*
 * Shows local images in a grid filled through a Loader and opens the image viewer on tap.
 * onCreateView sets up the grid and adapter, then starts loader 0 with this fragment as its
 * callbacks. onCreateLoader returns an ImageItemLoader, onLoadFinished puts its list into the
 * adapter, and onLoaderReset empties it. A tap opens ImageViewActivity at the tapped position, but
 * only while a cast device is connected.
 */
package com.dalvodor.castaway.browser;

import android.content.Intent;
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
import android.widget.GridView;
import android.widget.Toast;

import com.google.android.gms.cast.MediaInfo;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.dalvodor.castaway.CastApplication;
import com.dalvodor.castaway.ImageViewActivity;
import com.dalvodor.castaway.R;

import java.util.List;

public class ImageBrowserGridFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<List<MediaInfo>> {
    private GridView mGridView;
    private ImageListAdapter mAdapter;
    private boolean mDataLoaded;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_image_browser, container, false);

        boolean displayFileNames = PreferenceManager.getDefaultSharedPreferences(
                getActivity()).getBoolean("prefDisplayFileNames", false);
        mGridView = (GridView) rootView.findViewById(R.id.gridview);

        // Fast scrolling is enabled; all items arrive in one load rather than page by page.
        mGridView.setFastScrollEnabled(true);
        mGridView.setNumColumns(getNumColumns());
        mGridView.setHorizontalSpacing(4);
        mGridView.setVerticalSpacing(4);
        mGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        mAdapter = new ImageListAdapter(getActivity());
        mAdapter.setDisplayFileNames(displayFileNames);
        mGridView.setAdapter(mAdapter);

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                MediaInfo selectedMedia = mAdapter.getItem(position);
                handleNavigation(position, selectedMedia, false);
            }
        });

        // Called after mAdapter exists, so onLoadFinished always finds the adapter ready. If a
        // loader with id 0 already exists, the LoaderManager reuses it instead of calling
        // onCreateLoader again.
        getLoaderManager().initLoader(0, null, this);
        return rootView;
    }

    /**
     * Same size rule as the Facebook album grid: small gets 2, normal gets 3 (or 2 with file
     * names), large and xlarge get 4, and others get 2.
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

    @Override
    public void onLoadFinished(Loader<List<MediaInfo>> loader, List<MediaInfo> data) {
        // A null list from the loader, as after a failed load, leaves the grid empty.
        mAdapter.setData(data);
        if (isResumed()) {

        }

    }

    @Override
    public void onLoaderReset(Loader<List<MediaInfo>> loader) {
        // Drops the old list once the loader's data is no longer valid.
        mAdapter.setData(null);
    }

    private void handleNavigation(int position, MediaInfo info, boolean autoStart) {
        VideoCastManager castManager = CastApplication.getVideoCastManager(getActivity());
        // Only the position is passed as IMAGE_STARTING_POS; the tapped MediaInfo itself is not
        // sent. When no device is connected, only a toast appears.
        if (castManager.isConnected()) {
            Intent intent = new Intent(getActivity(), ImageViewActivity.class);
            intent.putExtra("IMAGE_STARTING_POS", position);
            getActivity().startActivity(intent);

        } else {
            Toast.makeText(getActivity(), "Please connect to a Chromecast device",
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public Loader<List<MediaInfo>> onCreateLoader(int id, Bundle args) {
        return new ImageItemLoader(getActivity());
    }

    /**
     * Gives the fragment an empty arguments bundle, so getArguments() is never null for it.
     */
    public static ImageBrowserGridFragment newInstance() {
        ImageBrowserGridFragment f = new ImageBrowserGridFragment();
        Bundle b = new Bundle();
        f.setArguments(b);

        return f;
    }

    /**
     * Uses the caller's bundle as the arguments, exactly as given.
     */
    public static ImageBrowserGridFragment newInstance(Bundle b) {
        ImageBrowserGridFragment f = new ImageBrowserGridFragment();
        f.setArguments(b);

        return f;
    }
}
