package com.lorletro.beegoingwl.personal.model;

public class UserProfile {

    private String id;
    private String nickname;
    private String phone;
    private String email;
    private String address;
    private String city;
    private String level;
    private String token;
    private String signature;

    public String getNickname() {
        return nickname;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCity() {
        return city;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getLevel() {
        return level;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getSignature() {
        return signature;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
