/*
 * Converts AMap search-service points into map-drawing LatLng values, singly or as a list, keeping
 * latitude and longitude.
 */
package com.lorletro.beegoingwl.support;

import com.amap.api.maps2d.model.LatLng;
import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;

public class LatLonConverter
{
    public static LatLng toLatLng(LatLonPoint point)
    {
        return new LatLng(point.getLatitude(), point.getLongitude());
    }

    /**
     * Returns a new list in input order; empty input gives an empty list.
     */
    public static ArrayList<LatLng> toLatLngList(List<LatLonPoint> points)
    {
        ArrayList<LatLng> latLngArrayList = new ArrayList<LatLng>();
        for (LatLonPoint point : points)
        {
            latLngArrayList.add(toLatLng(point));
        }
        return latLngArrayList;
    }
}
