/*
 * Shared base for drawing a route on a 2D AMap map. Subclasses set aMap, startPoint and endPoint,
 * then place start and end markers, and add further markers and polylines through the add helpers,
 * which record each object so clearOverlays can remove it. Icons, line width and colour are
 * overridable hooks. zoomToSpan moves the camera to frame the start and end points.
 */
package com.lorletro.beegoingwl.support;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.model.BitmapDescriptor;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.Polyline;
import com.amap.api.maps2d.model.PolylineOptions;
import com.lorletro.beegoingwl.R;

import java.util.ArrayList;
import java.util.List;

public class RouteOverlay {
    protected AMap aMap;
    protected LatLng startPoint;
    protected LatLng endPoint;
    protected Marker startMarker;
    protected Marker endMarker;
    /**
     * Only markers and polylines added through addMarker and addPolyline are tracked here;
     * startMarker and endMarker are held separately.
     */
    protected List<Marker> markers = new ArrayList<>();
    protected List<Polyline> polylines = new ArrayList<>();
    protected boolean visible = true;
    private Bitmap cachedBitmap1, cachedBitmap2, cachedBitmap3, cachedBitmap4, cachedBitmap5;
    private Context context;

    public RouteOverlay(Context context) {
        this.context = context;
    }

    /**
     * Recycles each non-null cached bitmap and nulls its slot, so a second call does nothing.
     */
    private void recycleBitmaps() {
        if (cachedBitmap1 != null) {
            cachedBitmap1.recycle();
            cachedBitmap1 = null;
        }
        if (cachedBitmap2 != null) {
            cachedBitmap2.recycle();
            cachedBitmap2 = null;
        }
        if (cachedBitmap3 != null) {
            cachedBitmap3.recycle();
            cachedBitmap3 = null;
        }
        if (cachedBitmap4 != null) {
            cachedBitmap4.recycle();
            cachedBitmap4 = null;
        }
        if (cachedBitmap5 != null) {
            cachedBitmap5.recycle();
            cachedBitmap5 = null;
        }
    }

    /**
     * aMap must already be set. null options are ignored, and a null marker returned by the map is
     * not recorded.
     */
    protected void addMarker(MarkerOptions options) {
        if (options == null) return;
        Marker marker = aMap.addMarker(options);
        if (marker != null) {
            markers.add(marker);
        }
    }

    protected void addPolyline(PolylineOptions options) {
        if (options == null) return;
        Polyline polyline = aMap.addPolyline(options);
        if (polyline != null) {
            polylines.add(polyline);
        }
    }


    protected float getRouteWidth() {
        return 18f;
    }

    /**
     * Removes every drawn object and releases the bitmaps. The lists keep their entries, so a
     * later call calls remove on the same objects again.
     */
    public void clearOverlays() {
        if (startMarker != null) startMarker.remove();
        if (endMarker != null) endMarker.remove();
        for (Marker marker : markers) marker.remove();
        for (Polyline polyline : polylines) polyline.remove();
        recycleBitmaps();
    }

    protected BitmapDescriptor getStartIcon() {
        return BitmapDescriptorFactory.fromResource(R.mipmap.amap_start);
    }

    protected BitmapDescriptor getEndIcon() {
        return BitmapDescriptorFactory.fromResource(R.mipmap.amap_end);
    }

    /**
     * Needs aMap, startPoint and endPoint to be set first; each marker uses its icon hook and a
     * fixed title.
     */
    protected void addStartEndMarkers() {
        startMarker = aMap.addMarker(new MarkerOptions()
                .position(startPoint)
                .icon(getStartIcon())
                .title("起点"));

        endMarker = aMap.addMarker(new MarkerOptions()
                .position(endPoint)
                .icon(getEndIcon())
                .title("终点"));
    }

    /**
     * Does nothing when startPoint or aMap is null. A null endPoint makes buildBounds throw, which
     * is caught and printed; 50 is the padding in pixels around the bounds.
     */
    public void zoomToSpan() {
        if (startPoint != null && aMap != null) {
            try {
                LatLngBounds bounds = buildBounds();
                aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The bounds span only the start and end points, not intermediate polyline points.
     */
    protected LatLngBounds buildBounds() {
        LatLngBounds.Builder builder = LatLngBounds.builder();
        builder.include(new LatLng(startPoint.latitude, startPoint.longitude));
        builder.include(new LatLng(endPoint.latitude, endPoint.longitude));
        return builder.build();
    }

    protected int getLineColor() {
        return Color.parseColor("#537edc");
    }
}
