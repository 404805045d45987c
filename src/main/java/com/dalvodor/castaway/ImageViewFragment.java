/*
 * Shows one image in a viewer page, loading it through the shared ImageLoader from the "imageUri"
 * string in the fragment's arguments.
 */
package com.dalvodor.castaway;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * One page of the image viewers: shows the image at the "imageUri" argument.
 */
public class ImageViewFragment extends Fragment {

    public ImageViewFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_image_view, container, false);
        ImageView imageView = (ImageView) rootView.findViewById(R.id.imageView);
        // Requires arguments holding "imageUri", because getArguments() is null when none were
        // set. It also needs CastApplication to have initialised the loader.
        ImageLoader.getInstance().displayImage(getArguments().getString("imageUri"), imageView);
        return rootView;
    }
}
