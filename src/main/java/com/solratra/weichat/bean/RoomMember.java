package com.solratra.weichat.bean;

/** A member of a room, with its role there. */
public class RoomMember {
    private int role;

    /** 3: an ordinary member; lower roles are the owner and the admins. */
    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }
}
