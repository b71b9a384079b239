// Stand-in for Google Maps' SupportMapFragment: a small working replacement with only the members this app
// calls. Its view draws the GoogleMap's polylines and markers on a plain background and turns taps into
// map clicks.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** The callback runs on the main looper, after this fragment's view exists. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (getView() != null) post(callback);
        else pending.add(callback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MapView view = new MapView(inflater.getContext(), map);
        map.attach(view);
        for (OnMapReadyCallback callback : pending) post(callback);
        pending.clear();
        return view;
    }

    @Override
    public void onDestroyView() {
        map.attach(null);
        super.onDestroyView();
    }

    private void post(OnMapReadyCallback callback) {
        mainHandler.post(() -> callback.onMapReady(map));
    }

    /** Shows the camera bounds stretched over the view (less the camera padding): longitude across, latitude up. */
    static final class MapView extends View {
        private final GoogleMap map;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final float density;
        private final int touchSlop;
        private double north, west, latSpan, lngSpan;
        private float pad, width, height;
        private float downX, downY;

        MapView(Context context, GoogleMap map) {
            super(context);
            this.map = map;
            density = getResources().getDisplayMetrics().density;
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            // This reports the map as loaded on the first layout with a non-zero size, which is
            // earlier than Google Maps, where onMapLoaded waits until the map has finished
            // rendering.
            if (right > left && bottom > top) map.onViewLaidOut();
        }

        /**
         * The bounds are stretched linearly over the padded view, with each axis scaled on its
         * own; Google Maps uses a Mercator projection and keeps the aspect ratio when fitting
         * newLatLngBounds, so shapes here can look squashed or stretched.
         */
        private void project() {
            LatLngBounds b = map.bounds();
            latSpan = Math.max(b.northeast.latitude - b.southwest.latitude, 1e-6);
            lngSpan = Math.max(b.northeast.longitude - b.southwest.longitude, 1e-6);
            north = (b.northeast.latitude + b.southwest.latitude + latSpan) / 2;
            west = (b.northeast.longitude + b.southwest.longitude - lngSpan) / 2;
            pad = map.cameraPadding;
            width = Math.max(1f, getWidth() - 2 * pad);
            height = Math.max(1f, getHeight() - 2 * pad);
        }

        private float x(LatLng p) {
            return (float) (pad + (p.longitude - west) / lngSpan * width);
        }

        private float y(LatLng p) {
            return (float) (pad + (north - p.latitude) / latSpan * height);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Only a flat background is drawn here, with no map tiles under the lines and markers.
            canvas.drawColor(Color.rgb(236, 234, 226));
            project();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.BUTT);
            paint.setStrokeJoin(Paint.Join.ROUND);
            for (PolylineOptions line : map.polylines.values()) {
                path.reset();
                List<LatLng> points = line.getPoints();
                for (int i = 0; i < points.size(); i++) {
                    if (i == 0) path.moveTo(x(points.get(i)), y(points.get(i)));
                    else path.lineTo(x(points.get(i)), y(points.get(i)));
                }
                paint.setColor(line.getColor());
                paint.setStrokeWidth(line.getWidth());
                canvas.drawPath(path, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.RED);
            for (MarkerOptions marker : map.markers.values()) {
                float px = x(marker.getPosition()), py = y(marker.getPosition());
                Bitmap icon = marker.getIcon() == null ? null : marker.getIcon().getBitmap(getContext());
                if (icon == null) {
                    // A marker with no icon is drawn as a red dot of 6 dp radius, not as Google
                    // Maps' default red pin.
                    canvas.drawCircle(px, py, 6 * density, paint);
                } else {
                    canvas.drawBitmap(icon, px - marker.getAnchorU() * icon.getWidth(),
                            py - marker.getAnchorV() * icon.getHeight(), null);
                }
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downY = event.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    if (Math.hypot(event.getX() - downX, event.getY() - downY) <= touchSlop) {
                        performClick();
                        if (map.mapClickListener != null) {
                            project();
                            double lat = north - (event.getY() - pad) / height * latSpan;
                            double lng = west + (event.getX() - pad) / width * lngSpan;
                            map.mapClickListener.onMapClick(new LatLng(lat, lng));
                        }
                    }
                    break;
                default:
                    break;
            }
            return true;
        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }
    }
}
