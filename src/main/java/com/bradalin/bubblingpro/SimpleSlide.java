package com.bradalin.bubblingpro;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Shows one intro slide. newInstance packs a layout id, an image id and a text into the fragment's
 * arguments. onCreate reads them back, and onCreateView inflates the layout and puts the image
 * into its imageSlide view.
 */
public class SimpleSlide extends Fragment {

    private static final String ARG_LAYOUT_RES_ID = "layoutResId";

    private static final String ARG_LAYOUT_IMAGE_ID = "layoutImage";

    private static final String ARG_LAYOUT_TEXT_ID = "layoutText";

    private int layoutResId;
    private String layoutTextId;
    private int layoutImageId;

    public static SimpleSlide newInstance(int layoutResId, int layoutImageId, String layoutTextId) {
        SimpleSlide sampleSlide = new SimpleSlide();

        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT_RES_ID, layoutResId);
        args.putString(ARG_LAYOUT_TEXT_ID, layoutTextId);
        args.putInt(ARG_LAYOUT_IMAGE_ID, layoutImageId);
        // Arguments are kept by the framework when it recreates the fragment, so the values
        // survive recreation.
        sampleSlide.setArguments(args);

        return sampleSlide;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, the ids stay 0 and the text stays null.
        if (getArguments() != null && getArguments().containsKey(ARG_LAYOUT_RES_ID)) {
            layoutResId = getArguments().getInt(ARG_LAYOUT_RES_ID);
            layoutImageId = getArguments().getInt(ARG_LAYOUT_IMAGE_ID);
            layoutTextId = getArguments().getString(ARG_LAYOUT_TEXT_ID);
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(layoutResId, container, false);
        // The inflated layout must contain an ImageView with id imageSlide.
        ImageView image = (ImageView) view.findViewById(R.id.imageSlide);

        image.setImageResource(layoutImageId);
        return view;
    }
}
