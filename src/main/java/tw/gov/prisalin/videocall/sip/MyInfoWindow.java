/*
 * Info-window adapter for map markers that supplies only the inner content view and leaves the
 * frame to the map.
 */
package tw.gov.prisalin.videocall.sip;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import tw.gov.prisalin.videocall.R;

/**
 * 地圖標記的資訊視窗：以 my_info_window 版面顯示標記的標題與說明（說明可有多行），
 * 外框沿用地圖預設的資訊視窗。
 */
public class MyInfoWindow implements GoogleMap.InfoWindowAdapter {
    private static final String TAG = "MyInfoWindow";

    private final LayoutInflater inflater;

    public MyInfoWindow(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Returning null makes the map call getInfoContents and place the view it returns inside
        // its default frame.
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // A new view is inflated on every call; with a null parent, layout params from the
        // layout's root element are not applied.
        View view = inflater.inflate(R.layout.my_info_window, null);
        ((TextView) view.findViewById(R.id.info_window_title)).setText(marker.getTitle());
        ((TextView) view.findViewById(R.id.info_window_snippet)).setText(marker.getSnippet());
        return view;
    }
}
