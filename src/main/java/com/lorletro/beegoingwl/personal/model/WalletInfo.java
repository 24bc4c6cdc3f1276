/*
 * Holds one rental order record as plain fields with accessors and no logic: amount, bike number,
 * lat and lng, order number and id, order and creation times, rent duration, unit price, status
 * and user id.
 */
package com.lorletro.beegoingwl.personal.model;

public class WalletInfo {

    private String amount;
    private String bikeNbr;
    /**
     * lat and lng are strings with only setters, so any numeric use needs parsing elsewhere.
     */
    private String lat;
    private String lng;
    private String orderNbr;
    /**
     * orderTime is a long with a getter, while createdTime is a String with only a setter, so the
     * two times use different forms.
     */
    private long orderTime;
    private String rentDuration;
    private String userId;
    private String createdTime;
    /**
     * The unit price is a double, unlike amount, which is a String.
     */
    private double rentUnitPrice;
    private String status;
    private String orderId;

    public String getAmount() {
        return amount;
    }

    public void setRentUnitPrice(double rentUnitPrice) {
        this.rentUnitPrice = rentUnitPrice;
    }

    public void setOrderTime(long orderTime) {
        this.orderTime = orderTime;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getBikeNbr() {
        return bikeNbr;
    }

    public void setBikeNbr(String bikeNbr) {
        this.bikeNbr = bikeNbr;
    }

    public String getOrderNbr() {
        return orderNbr;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public long getOrderTime() {
        return orderTime;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }

    public String getStatus() {
        return status;
    }

    public void setOrderNbr(String orderNbr) {
        this.orderNbr = orderNbr;
    }

    public double getRentUnitPrice() {
        return rentUnitPrice;
    }

    public void setRentDuration(String rentDuration) {
        this.rentDuration = rentDuration;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setCreatedTime(String createdTime) {
        this.createdTime = createdTime;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }
}
