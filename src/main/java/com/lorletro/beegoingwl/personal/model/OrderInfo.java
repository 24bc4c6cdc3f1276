/*
 * Holds one order record as plain fields with accessors and no logic: area, order and trade
 * numbers, payment method, creation and payment times, goods and shop names, amount, status and
 * status name, remark, cost and rent duration.
 */
package com.lorletro.beegoingwl.personal.model;

public class OrderInfo {

    /**
     * Area name, creation time, orderNbr, status, status name, cost and rent duration can be read
     * back; the other fields have only setters here.
     */
    private String areaName;
    /**
     * A separate field from orderNbr below; only orderNbr has a getter, so code reading an order's
     * number gets that one.
     */
    private String orderNo;
    private String tradeNo;
    private String payMethod;
    private long createTime;
    private long payTime;
    private String goodsName;
    private String orderNbr;
    /**
     * amount is a long while cost is a String, so the two money-related values need different
     * handling; only cost can be read back.
     */
    private long amount;
    private String shopName;
    private String status;
    private String statusName;
    private String remark;
    private String cost;
    private String rentDuration;

    public String getAreaName() {
        return areaName;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setPayTime(long payTime) {
        this.payTime = payTime;
    }

    public String getOrderNbr() {
        return orderNbr;
    }

    public void setTradeNo(String tradeNo) {
        this.tradeNo = tradeNo;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public String getStatus() {
        return status;
    }

    public void setPayMethod(String payMethod) {
        this.payMethod = payMethod;
    }

    public String getStatusName() {
        return statusName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getCost() {
        return cost;
    }

    public void setOrderNbr(String orderNbr) {
        this.orderNbr = orderNbr;
    }

    public String getRentDuration() {
        return rentDuration;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setStatusName(String statusName) {
        this.statusName = statusName;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }

    public void setRentDuration(String rentDuration) {
        this.rentDuration = rentDuration;
    }
}
