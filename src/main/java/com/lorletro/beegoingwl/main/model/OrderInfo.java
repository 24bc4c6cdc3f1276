package com.lorletro.beegoingwl.main.model;

/**
 * 订单信息
 *
 */
public class OrderInfo {
    private String orderNumber; // 订单号
    private String type; // 订单类型
    private String status; // 状态
    private double balance; // 余额
    private double price;
    private String bikeNumber; // 车辆编号

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setBikeNumber(String bikeNumber) {
        this.bikeNumber = bikeNumber;
    }

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setType(String type) {
        this.type = type;
    }
}
