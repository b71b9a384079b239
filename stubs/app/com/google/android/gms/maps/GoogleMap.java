// Stand-in for Google Maps' GoogleMap: a small working replacement with only the members this app calls.
// It keeps markers, polylines and the camera bounds; SupportMapFragment's view draws them.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.LinkedHashMap;
import java.util.Map;

public final class GoogleMap {
    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnPolylineClickListener {
        void onPolylineClick(Polyline polyline);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    final Map<Marker, MarkerOptions> markers = new LinkedHashMap<>();
    final Map<Polyline, PolylineOptions> polylines = new LinkedHashMap<>();
    OnMapClickListener mapClickListener;
    int cameraPadding;
    private LatLngBounds camera;
    // Stored only: polylines here are never clickable, so it is never called.
    private OnPolylineClickListener polylineClickListener;
    private OnMapLoadedCallback loadedCallback;
    private boolean loaded;
    private View view;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(m -> {
            markers.remove(m);
            redraw();
        });
        markers.put(marker, options);
        redraw();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(p -> {
            polylines.remove(p);
            redraw();
        });
        polylines.put(polyline, options);
        redraw();
        return polyline;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.bounds;
        cameraPadding = update.padding;
        redraw();
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnPolylineClickListener(OnPolylineClickListener listener) {
        polylineClickListener = listener;
    }

    /** Called at once if the map view has already been laid out, else after its first layout. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        if (loaded) {
            loadedCallback = null;
            if (callback != null) callback.onMapLoaded();
        } else {
            loadedCallback = callback;
        }
    }

    /** The shown area: the last camera bounds, else the polylines' bounds, else a small area at 0,0. */
    LatLngBounds bounds() {
        if (camera != null) return camera;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (PolylineOptions line : polylines.values()) {
            for (LatLng point : line.getPoints()) builder.include(point);
        }
        try {
            return builder.build();
        } catch (IllegalStateException noPoints) {
            return builder.include(new LatLng(-0.005, -0.005)).include(new LatLng(0.005, 0.005)).build();
        }
    }

    void attach(View view) {
        this.view = view;
        if (view == null) loaded = false;
    }

    /** The map view reports a layout with a non-zero size. */
    void onViewLaidOut() {
        if (loaded) return;
        loaded = true;
        OnMapLoadedCallback callback = loadedCallback;
        loadedCallback = null;
        if (callback != null) callback.onMapLoaded();
    }

    private void redraw() {
        if (view != null) view.invalidate();
    }
}
