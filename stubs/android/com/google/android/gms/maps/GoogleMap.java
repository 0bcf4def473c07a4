/*
 * Plain stand-in for the Google Maps SDK's GoogleMap (the real SDK talks only to the Google Play
 * services app, absent here). No tiles are drawn: the map is a plain view whose centre (inside
 * its padding) is the camera target, and points are placed on it by Web Mercator at the camera
 * zoom (a 256 dp world at zoom 0). A tap is a map click at the point under it and a drag moves
 * the camera; markers and the shown info window are small child views, and taps on them reach
 * the marker-click and info-window-click listeners. Camera-change listeners hear of a change
 * after it (posted), only when the camera really moved. With my location on, fixes come from the
 * LocationSource when one is set, else from the device's LocationManager (GPS and network).
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class GoogleMap {
    private static final String TAG = "GoogleMap";
    public static final int MAP_TYPE_NORMAL = 1;
    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;
    private static final int PIN_DP = 16;
    private static final long LOCATION_INTERVAL_MS = 1000;

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final MapView view;
    private final Map<Marker, View> pins = new LinkedHashMap<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private boolean cameraChangePosted;
    private Marker infoMarker;
    private View infoView;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnCameraChangeListener cameraChangeListener;
    private OnMyLocationChangeListener myLocationChangeListener;
    private boolean myLocationEnabled;
    private LocationSource locationSource;
    private final LocationListener deviceListener = this::onMyLocation;
    private final LocationSource.OnLocationChangedListener sourceListener = this::onMyLocation;

    GoogleMap(Context context) {
        view = new MapView(context);
    }

    View getView() {
        return view;
    }

    /** Stops the location feed and pending notices when the fragment's view goes. */
    void release() {
        setMyLocationEnabled(false);
        handler.removeCallbacksAndMessages(null);
    }

    /** The plain view has one look for every map type. */
    public void setMapType(int type) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        LatLng target = update.target != null ? update.target : camera.target;
        float zoom = Float.isNaN(update.zoom) ? camera.zoom : Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.zoom));
        CameraPosition next = new CameraPosition(target, zoom);
        if (next.equals(camera)) return;
        camera = next;
        place();
        if (!cameraChangePosted) {
            cameraChangePosted = true;
            handler.post(() -> {
                cameraChangePosted = false;
                if (cameraChangeListener != null) cameraChangeListener.onCameraChange(camera);
            });
        }
    }

    /** The plain view does not animate: the camera moves at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * The real map draws the options' icon; here every marker is the same red dot, PIN_DP dp
     * across, whatever the options name.
     */
    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(markerOwner, options);
        View pin = new View(view.getContext());
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(Color.RED);
        dot.setStroke(dp(2), Color.WHITE);
        pin.setBackground(dot);
        pin.setContentDescription(options.getTitle());
        pin.setOnClickListener(v -> {
            // A false return, or no listener, only opens the info window here. The real map also
            // moves the camera to the marker in that case.
            if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) marker.showInfoWindow();
        });
        pins.put(marker, pin);
        view.addView(pin, new FrameLayout.LayoutParams(dp(PIN_DP), dp(PIN_DP)));
        place();
        return marker;
    }

    public void clear() {
        for (Marker marker : new ArrayList<>(pins.keySet())) marker.remove();
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }

    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == myLocationEnabled) return;
        myLocationEnabled = enabled;
        if (enabled) startLocation();
        else stopLocation();
    }

    public void setLocationSource(LocationSource source) {
        if (myLocationEnabled) stopLocation();
        locationSource = source;
        if (myLocationEnabled) startLocation();
    }

    private void startLocation() {
        if (locationSource != null) {
            locationSource.activate(sourceListener);
            return;
        }
        LocationManager manager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location last = null;
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                // A missing permission is caught and logged here, where the real
                // setMyLocationEnabled throws SecurityException.
                manager.requestLocationUpdates(provider, LOCATION_INTERVAL_MS, 0, deviceListener, Looper.getMainLooper());
                Location known = manager.getLastKnownLocation(provider);
                if (known != null && (last == null || known.getTime() > last.getTime())) last = known;
            } catch (RuntimeException e) { // no such provider, or no location permission
                Log.w(TAG, provider + ": " + e);
            }
        }
        final Location fix = last;
        if (fix != null) handler.post(() -> onMyLocation(fix));
    }

    private void stopLocation() {
        if (locationSource != null) {
            locationSource.deactivate();
        } else {
            ((LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(deviceListener);
        }
    }

    private void onMyLocation(Location location) {
        if (myLocationEnabled && myLocationChangeListener != null) myLocationChangeListener.onMyLocationChange(location);
    }

    private final Marker.Owner markerOwner = new Marker.Owner() {
        @Override
        public void remove(Marker marker) {
            if (marker == infoMarker) setInfoWindowShown(marker, false);
            View pin = pins.remove(marker);
            if (pin != null) view.removeView(pin);
        }

        @Override
        public void setInfoWindowShown(final Marker marker, boolean shown) {
            if (infoView != null && (shown || marker == infoMarker)) {
                view.removeView(infoView);
                infoView = null;
                infoMarker = null;
            }
            if (!shown || !pins.containsKey(marker)) return;
            infoMarker = marker;
            // The window is added as a live view, so its children stay interactive. The real map
            // draws the window as a still image and reports only a click on the whole window.
            infoView = makeInfoWindow(marker);
            infoView.setOnClickListener(v -> {
                if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(marker);
            });
            view.addView(infoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            place();
        }

        @Override
        public Marker getInfoWindowMarker() {
            return infoMarker;
        }
    };

    /** The adapter's whole window, else its contents in a white frame, else title and snippet. */
    private View makeInfoWindow(Marker marker) {
        View window = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(marker) : null;
        if (window == null) {
            View contents = infoWindowAdapter != null ? infoWindowAdapter.getInfoContents(marker) : null;
            if (contents == null) {
                TextView text = new TextView(view.getContext());
                text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
                contents = text;
            }
            FrameLayout frame = new FrameLayout(view.getContext());
            frame.setBackgroundColor(Color.WHITE);
            frame.setPadding(dp(8), dp(8), dp(8), dp(8));
            frame.addView(detach(contents));
            window = frame;
        }
        return detach(window);
    }

    private static View detach(View child) {
        if (child.getParent() instanceof ViewGroup) ((ViewGroup) child.getParent()).removeView(child);
        return child;
    }

    /** Puts each pin's centre on its point and the info window just above its pin. */
    private void place() {
        for (Map.Entry<Marker, View> entry : pins.entrySet()) {
            View pin = entry.getValue();
            pin.setTranslationX(screenX(entry.getKey().getPosition()) - pin.getLeft() - pin.getWidth() / 2f);
            pin.setTranslationY(screenY(entry.getKey().getPosition()) - pin.getTop() - pin.getHeight() / 2f);
        }
        if (infoView != null) {
            View pin = pins.get(infoMarker);
            infoView.setTranslationX(screenX(infoMarker.getPosition()) - infoView.getLeft() - infoView.getWidth() / 2f);
            infoView.setTranslationY(screenY(infoMarker.getPosition()) - infoView.getTop() - pin.getHeight() / 2f - infoView.getHeight());
        }
    }

    private int dp(int value) {
        return Math.round(value * view.getResources().getDisplayMetrics().density);
    }

    private double worldSize() {
        return 256 * view.getResources().getDisplayMetrics().density * Math.pow(2, camera.zoom);
    }

    private static double mercatorX(LatLng point) {
        return (point.longitude + 180) / 360;
    }

    private static double mercatorY(LatLng point) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(point.latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private float screenX(LatLng point) {
        return (float) (view.centerX() + (mercatorX(point) - mercatorX(camera.target)) * worldSize());
    }

    private float screenY(LatLng point) {
        return (float) (view.centerY() + (mercatorY(point) - mercatorY(camera.target)) * worldSize());
    }

    /** The point under view position (x, y). */
    private LatLng pointAt(float x, float y) {
        double mx = mercatorX(camera.target) + (x - view.centerX()) / worldSize();
        double my = mercatorY(camera.target) + (y - view.centerY()) / worldSize();
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my)))), mx * 360 - 180);
    }

    private final class MapView extends FrameLayout {
        private final int touchSlop;
        private float downX, downY, lastX, lastY;
        private boolean dragging;

        MapView(Context context) {
            super(context);
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
            setBackgroundColor(0xFFE5E3DF);
        }

        float centerX() {
            return getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        }

        float centerY() {
            return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            place();
        }

        /**
         * Only one pointer is followed: there is no pinch, double-tap or fling as on the real map,
         * and zoom changes come only from camera updates.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX(), y = event.getY();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = lastX = x;
                    downY = lastY = y;
                    dragging = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    dragging |= uiSettings.scrollGesturesEnabled && Math.hypot(x - downX, y - downY) > touchSlop;
                    if (dragging) moveCamera(CameraUpdateFactory.newLatLng(pointAt(centerX() + lastX - x, centerY() + lastY - y)));
                    lastX = x;
                    lastY = y;
                    return true;
                case MotionEvent.ACTION_UP:
                    if (!dragging && mapClickListener != null) mapClickListener.onMapClick(pointAt(x, y));
                    return true;
                default:
                    return super.onTouchEvent(event);
            }
        }
    }
}
