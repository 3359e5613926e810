/*
 * Holds one search hit in a single flat class whose fields cover both kinds of result, so for any
 * one hit the other kind's fields stay null, or 0 for category. Getters and setters pass values
 * straight through without checks.
 */
package com.solratra.weichat.bean;

/**
 * One result of the full contact or room search: a user (userId, userName; roomId "0") or a room
 * (id, jid, name, category; roomId = id).
 */
public class SearchInfoBean {
    private String userId;
    private String userName;
    private String id;
    private String name;
    private String jid;
    /**
     * roomId is a String, so the user marker is the text "0" and not a number; a test against it
     * needs string comparison.
     */
    private String roomId;
    private int category;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }
}
