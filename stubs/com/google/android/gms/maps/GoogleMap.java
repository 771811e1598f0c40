// Stand-in for the Google Maps Android API v2 GoogleMap. No tiles are drawn: the map is a plain
// view that shows each marker as a clickable child placed by a linear projection around the
// camera target, and turns a tap elsewhere into a LatLng by the same projection. It keeps the
// camera position, map type and UI settings it is given.
package com.google.android.gms.maps;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Draws no tiles: markers are clickable image views placed by a linear degree-to-pixel projection,
 * unlike the Mercator projection of Google Maps, and camera moves happen at once with zoom clamped
 * to 2 through 21.
 */
public final class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;
    private static final float MIN_ZOOM = 2;
    private static final float MAX_ZOOM = 21;

    final MapSurface view;
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private int mapType = MAP_TYPE_NORMAL;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;

    GoogleMap(Context context) {
        view = new MapSurface(context);
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(options);
        ImageView markerView = new ImageView(view.getContext());
        // Without an icon, the marker view stays blank, unlike Google Maps, which draws its
        // default marker.
        if (options.getIcon() != null) {
            markerView.setImageResource(options.getIcon().getResourceId());
        }
        markerView.setContentDescription(options.getTitle());
        markerView.setTag(marker);
        markerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (markerClickListener != null) {
                    // The return value is ignored, unlike Google Maps, where false also centres
                    // the camera on the marker and opens its info window.
                    markerClickListener.onMarkerClick(marker);
                }
            }
        });
        view.addView(markerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.bounds != null) {
            camera = new CameraPosition(update.bounds.getCenter(), fitZoom(update.bounds, update.padding));
        } else {
            camera = new CameraPosition(update.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.zoom)));
        }
        view.placeMarkers();
    }

    /** Moves at once: this map has no animations. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** Nothing to stop: camera moves are immediate. */
    public void stopAnimation() {
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Removes all markers. */
    public void clear() {
        view.removeAllViews();
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /** Screen pixels per degree at the current zoom: a 256 dp world at zoom 0, doubled per level. */
    private double pixelsPerDegree(float zoom) {
        return 256 * Math.pow(2, zoom) * view.getResources().getDisplayMetrics().density / 360;
    }

    private float fitZoom(LatLngBounds bounds, int padding) {
        // Bounds are fitted even before layout, with the size floored at one pixel, unlike Google
        // Maps, which throws IllegalStateException while the map has no size.
        double width = Math.max(1, view.getWidth() - 2 * padding);
        double height = Math.max(1, view.getHeight() - 2 * padding);
        double latSpan = bounds.northeast.latitude - bounds.southwest.latitude;
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        double scale = Math.min(lngSpan > 0 ? width / lngSpan : Double.MAX_VALUE,
                latSpan > 0 ? height / latSpan : Double.MAX_VALUE);
        double zoom = Math.log(scale / pixelsPerDegree(0)) / Math.log(2);
        return (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    private LatLng fromScreen(float x, float y) {
        double scale = pixelsPerDegree(camera.zoom);
        return new LatLng(camera.target.latitude - (y - view.getHeight() / 2.0) / scale,
                camera.target.longitude + (x - view.getWidth() / 2.0) / scale);
    }

    final class MapSurface extends FrameLayout {

        MapSurface(Context context) {
            super(context);
            setBackgroundColor(0xFFAAD3DF);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            placeMarkers();
        }

        /** Puts each marker's bottom centre on its point. */
        void placeMarkers() {
            double scale = pixelsPerDegree(camera.zoom);
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                LatLng point = ((Marker) child.getTag()).getPosition();
                int x = (int) Math.round(getWidth() / 2.0 + (point.longitude - camera.target.longitude) * scale);
                int y = (int) Math.round(getHeight() / 2.0 - (point.latitude - camera.target.latitude) * scale);
                int w = child.getMeasuredWidth();
                int h = child.getMeasuredHeight();
                child.layout(x - w / 2, y - h, x - w / 2 + w, y);
            }
        }

        /** A tap that no marker took is a map click. */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP && mapClickListener != null) {
                mapClickListener.onMapClick(fromScreen(event.getX(), event.getY()));
            }
            return true;
        }
    }
}
