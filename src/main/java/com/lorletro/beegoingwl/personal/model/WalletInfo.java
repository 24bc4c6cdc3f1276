package com.lorletro.beegoingwl.personal.model;

public class WalletInfo {

    private String walletId;
    private String title;
    private String bankName;
    private String cardNo;
    private String branchName;
    private long balanceCents;
    private String status;
    private String remark;
    private String createdTime;
    private double balance;
    private String currency;
    private String orderId;

    public String getWalletId() {
        return walletId;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public void setBalanceCents(long balanceCents) {
        this.balanceCents = balanceCents;
    }

    public void setWalletId(String walletId) {
        this.walletId = walletId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBranchName() {
        return branchName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public long getBalanceCents() {
        return balanceCents;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public String getCurrency() {
        return currency;
    }

    public void setBranchName(String branchName) {
        this.branchName = branchName;
    }

    public double getBalance() {
        return balance;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setCreatedTime(String createdTime) {
        this.createdTime = createdTime;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }
}
