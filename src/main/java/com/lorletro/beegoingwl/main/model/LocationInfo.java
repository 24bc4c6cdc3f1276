/*
 * Holds a bike's area id, bike id, bike number and coordinates. Only the number and coordinates
 * can be read back, while all five fields can be set.
 */
package com.lorletro.beegoingwl.main.model;

/**
 * 车辆地点
 *
 */
public class LocationInfo {
    private String areaId;
    private String bikeId;
    private String bikeNbr;
    private double longitude; // 经度
    private double latitude; // 纬度

    /**
     * Null until setBikeNbr is called. The coordinates default to 0.0 until set.
     */
    public String getBikeNbr() {
        return bikeNbr;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setAreaId(String areaId) {
        this.areaId = areaId;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setBikeId(String bikeId) {
        this.bikeId = bikeId;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setBikeNbr(String bikeNbr) {
        this.bikeNbr = bikeNbr;
    }

}
