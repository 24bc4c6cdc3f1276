/*
 * Despite the class name, holds a location record: its id, zone number, type, area id and
 * coordinates. Only latitude and longitude have getters, so the other fields can be set but not
 * read through this class.
 */
package com.lorletro.beegoingwl.main.model;

/**
 * 订单信息
 *
 */
public class OrderInfo {
    private String locationId;
    private String zoneNbr;
    private String locationType;
    private double longitude; // 经度
    private double latitude; // 纬度
    private String areaId;

    /**
     * Returns 0.0 until setLatitude is called. The same holds for longitude.
     */
    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setAreaId(String areaId) {
        this.areaId = areaId;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public void setLocationType(String locationType) {
        this.locationType = locationType;
    }

    public void setZoneNbr(String zoneNbr) {
        this.zoneNbr = zoneNbr;
    }
}
