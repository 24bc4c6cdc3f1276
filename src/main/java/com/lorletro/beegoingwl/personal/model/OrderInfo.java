package com.lorletro.beegoingwl.personal.model;

public class OrderInfo {

    private String orderId;
    private String orderNo;
    private String tradeNo;
    private String payMethod;
    private long createTime;
    private long payTime;
    private String goodsName;
    private String goodsImage;
    private long amount;
    private String shopName;
    private String shopAddress;
    private String shopPhone;
    private String remark;
    private String startTime;
    private String endTime;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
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

    public String getGoodsImage() {
        return goodsImage;
    }

    public void setTradeNo(String tradeNo) {
        this.tradeNo = tradeNo;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public String getShopAddress() {
        return shopAddress;
    }

    public void setPayMethod(String payMethod) {
        this.payMethod = payMethod;
    }

    public String getShopPhone() {
        return shopPhone;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setGoodsImage(String goodsImage) {
        this.goodsImage = goodsImage;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public void setShopAddress(String shopAddress) {
        this.shopAddress = shopAddress;
    }

    public void setShopPhone(String shopPhone) {
        this.shopPhone = shopPhone;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }
}
