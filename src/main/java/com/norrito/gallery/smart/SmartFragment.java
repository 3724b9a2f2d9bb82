/*
 * Builds the smart-collections screen, in which each of nine tiles opens SearchActivity with a
 * fixed query string passed as the "initial_query" extra. No filtering happens here; the search
 * screen interprets each query.
 */
package com.norrito.gallery.smart;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norrito.gallery.R;
import com.norrito.gallery.search.SearchActivity;

public final class SmartFragment extends Fragment {
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle state) {
        View view = inflater.inflate(R.layout.fragment_smart, group, false);
        bind(view, R.id.smart_screenshots, "screenshots");
        bind(view, R.id.smart_documents, "documents");
        bind(view, R.id.smart_selfies, "selfies");
        bind(view, R.id.smart_camera, "camera");
        bind(view, R.id.smart_downloads, "downloads");
        bind(view, R.id.smart_videos, "videos");
        bind(view, R.id.smart_animated, "gif");
        bind(view, R.id.smart_raw, "raw");
        bind(view, R.id.smart_motion, "motion");
        return view;
    }

    /**
     * Each tap builds a new intent from the activity the fragment is attached to, with the query
     * captured by the lambda.
     */
    private void bind(View view, int id, String query) {
        view.findViewById(id).setOnClickListener(viewClick -> {
            Intent intent = new Intent(getActivity(), SearchActivity.class);
            intent.putExtra("initial_query", query);
            startActivity(intent);
        });
    }
}
