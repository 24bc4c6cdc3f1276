/*
 * Draws a riding route from AMap route search on a 2D map. It places one marker at the first point
 * of each step and draws a single polyline running from the start point through every step's
 * points to the end point. aMap, startPoint, endPoint, visible and the helpers addMarker,
 * addPolyline, addStartEndMarkers, getLineColor and getRouteWidth are inherited from RouteOverlay.
 * Callers construct the overlay and then call addToMap, which runs initOverlay first because the
 * loop fills the polylineOptions it creates.
 */
package com.lorletro.beegoingwl.support;

import android.content.Context;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.model.BitmapDescriptor;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.RidePath;
import com.amap.api.services.route.RideStep;
import com.lorletro.beegoingwl.R;

import java.util.List;

/**
 * 骑行路线图层类
 *
 */
public class RideRouteOverlay extends RouteOverlay
{
    /**
     * Loaded lazily once and reused by later addToMap calls.
     */
    private BitmapDescriptor markerIcon = null;
    /**
     * Recreated on each addToMap, so a second call draws a fresh line instead of extending the
     * earlier one.
     */
    private PolylineOptions polylineOptions;
    private RidePath ridePath;

    /**
     * 构造函数
     *
     * @param context 上下文
     * @param amap 地图对象
     * @param path 骑行线路
     * @param startPoint 起点
     * @param endPoint 终点
     */
    public RideRouteOverlay(Context context, AMap amap, RidePath path,
                            LatLonPoint startPoint, LatLonPoint endPoint)
    {
        super(context);
        this.aMap = amap;
        this.ridePath = path;
        // Endpoints are converted once here so they can be added directly to the polyline.
        this.startPoint = LatLonConverter.toLatLng(startPoint);
        this.endPoint = LatLonConverter.toLatLng(endPoint);
    }

    /**
     * 添加路段坐标到线段
     *
     * @param step 路段
     */
    private void addStepPolyline(RideStep step)
    {
        polylineOptions.addAll(LatLonConverter.toLatLngList(step.getPolyline()));
    }

    /**
     * 添加节点marker
     *
     * @param rideStep 路段
     */
    private void addStepMarker(RideStep rideStep, LatLng position)
    {
        // Anchor 0.5/0.5 centres the icon on the step's first point; the title joins action and
        // road, and the instruction becomes the snippet.
        addMarker(new MarkerOptions().position(position)
                .title("方向:" + rideStep.getAction() + "\n道路:" + rideStep.getRoad())
                .snippet(rideStep.getInstruction()).visible(visible).anchor(0.5f, 0.5f)
                .icon(markerIcon));
    }

    /**
     * 初始化线段属性
     */
    private void initOverlay()
    {
        if (markerIcon == null)
        {
            markerIcon = BitmapDescriptorFactory.fromResource(R.mipmap.amap_ride);
        }

        polylineOptions = new PolylineOptions();
        polylineOptions.color(getLineColor()).width(getRouteWidth());
    }

    /**
     * 将线段添加到地图
     */
    private void drawPolyline()
    {
        addPolyline(polylineOptions);
    }

    /**
     * 添加所有Marker并且生成对应的线段
     */
    public void addToMap()
    {
        initOverlay();
        try
        {
            List<RideStep> rideStepList = ridePath.getSteps();
            polylineOptions.add(startPoint);
            for (int i = 0; i < rideStepList.size(); i++)
            {
                RideStep rideStep = rideStepList.get(i);
                // A step with an empty polyline throws here. The Throwable catch below then stops
                // drawing: step markers already added stay on the map, but no line and no
                // start/end markers are drawn.
                LatLng position = LatLonConverter.toLatLng(rideStep.getPolyline().get(0));
                addStepMarker(rideStep, position);
                addStepPolyline(rideStep);
            }
            polylineOptions.add(endPoint);
            addStartEndMarkers();
            drawPolyline();
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }
}
