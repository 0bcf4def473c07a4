/*
 * Plain stand-in for the Google Maps SDK's SupportMapFragment (the real SDK talks only to the
 * Google Play services app, absent here): its view is the plain map view of the stand-in
 * GoogleMap, which getMapAsync hands over (posted, once the view exists).
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map = new GoogleMap(inflater.getContext());
        for (OnMapReadyCallback callback : waiting) post(callback);
        waiting.clear();
        return map.getView();
    }

    @Override
    public void onDestroyView() {
        map.release();
        map = null;
        super.onDestroyView();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) waiting.add(callback);
        else post(callback);
    }

    private void post(final OnMapReadyCallback callback) {
        final GoogleMap ready = map;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (map == ready) callback.onMapReady(ready);
        });
    }
}
