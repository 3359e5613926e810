/*
 * Holds a user's profile, location and account figures as plain mutable fields with pass-through
 * getters and setters; nothing here validates or converts a value. The doubles default to 0.0, so
 * an unset location reads as latitude 0 and longitude 0 rather than as missing.
 */
package com.solratra.weichat.bean;

public class User {
    private String userId;
    private String nickName;
    private String telephone;
    /**
     * Stored exactly as given: setPassword neither encrypts nor checks its argument, so the caller
     * must pass the already encrypted form.
     */
    private String password;
    private int sex;                // 1 male, 0 female
    private double latitude;
    private double longitude;
    private double distance;        // metres from where the nearby search was made
    private double balance;         // yuanbao, as the server last said

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    /** With the area code in front, e.g. 8613800000000. */
    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    /** The encrypted password. */
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    /**
     * Declared after the methods, unlike the other fields, but still an ordinary field: it is 0
     * until set, which reads as offline.
     */
    private int onlinestate;        // 1 online, 0 not

    public int getOnlinestate() {
        return onlinestate;
    }

    public void setOnlinestate(int onlinestate) {
        this.onlinestate = onlinestate;
    }
}
