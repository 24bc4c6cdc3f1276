/*
 * Holds one user coupon record: the coupon's amount, duration and type, the limit amount and
 * duration, a valid date range and the user and user-coupon ids, all stored as strings with no
 * parsing or checks.
 */
package com.lorletro.beegoingwl.personal.model;

public class UserProfile {

    /**
     * Only couponDuration, limitDateFrom, limitDateTo and userCouponId have getters; the other
     * fields can be set but not read through this class.
     */
    private String couponAmount;
    private String couponDuration;
    private String couponType;
    private String limitAmount;
    private String limitDuration;
    /**
     * The date range is two free strings; nothing here checks their format or that the start comes
     * before the end.
     */
    private String limitDateFrom;
    private String limitDateTo;
    private String userId;
    private String userCouponId;

    public String getCouponDuration() {
        return couponDuration;
    }

    public void setCouponAmount(String couponAmount) {
        this.couponAmount = couponAmount;
    }

    public String getLimitDateFrom() {
        return limitDateFrom;
    }

    public void setCouponDuration(String couponDuration) {
        this.couponDuration = couponDuration;
    }

    public String getLimitDateTo() {
        return limitDateTo;
    }

    public void setCouponType(String couponType) {
        this.couponType = couponType;
    }

    public String getUserCouponId() {
        return userCouponId;
    }

    public void setLimitAmount(String limitAmount) {
        this.limitAmount = limitAmount;
    }

    public void setLimitDuration(String limitDuration) {
        this.limitDuration = limitDuration;
    }

    public void setLimitDateFrom(String limitDateFrom) {
        this.limitDateFrom = limitDateFrom;
    }

    public void setLimitDateTo(String limitDateTo) {
        this.limitDateTo = limitDateTo;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserCouponId(String userCouponId) {
        this.userCouponId = userCouponId;
    }
}
