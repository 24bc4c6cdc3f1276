package com.lorletro.beegoingwl.main.model;

/**
 * 车辆地点
 *
 */
public class LocationInfo {
    private String title; // 标题
    private String code; // 编码
    private String address; // 地址
    private double longitude; // 经度
    private double latitude; // 纬度

    public String getAddress() {
        return address;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setAddress(String address) {
        this.address = address;
    }

}
