/*
 * Holds a search reply as two lists, users and rooms, where each room carries its own nested list
 * of members. It is a plain mutable holder with no logic: each getter returns the stored reference
 * and each setter stores what it gets, with no copy or check, so a list passed in stays shared
 * with the caller. Fields left unset stay null for objects and 0 for ints.
 */
package com.solratra.weichat.bean;

import java.util.List;

/** The reply of the "search all" endpoint: matching users and the searcher's matching rooms. */
public class SearchAllBean {
    /**
     * Null until set, since nothing here defaults it to an empty list, so callers that iterate it
     * need a null check.
     */
    private List<UserListBeanX> userList;
    private List<RoomListBean> roomList;

    public List<UserListBeanX> getUserList() {
        return userList;
    }

    public void setUserList(List<UserListBeanX> userList) {
        this.userList = userList;
    }

    public List<RoomListBean> getRoomList() {
        return roomList;
    }

    public void setRoomList(List<RoomListBean> roomList) {
        this.roomList = roomList;
    }

    /**
     * A matched user; every field is a String, including the phone number, and each stays null
     * until its setter is called.
     */
    public static class UserListBeanX {
        private String userId;
        private String userName;
        private String phone;
        private String remarkName;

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

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public String getRemarkName() {
            return remarkName;
        }

        public void setRemarkName(String remarkName) {
            this.remarkName = remarkName;
        }
    }

    /**
     * userNumber is stored on its own and nothing here recomputes it from userList, so it need not
     * equal userList.size().
     */
    public static class RoomListBean {
        private String jid;
        private String name;
        private int userNumber;
        private int category;
        private List<UserListBean> userList;

        public String getJid() {
            return jid;
        }

        public void setJid(String jid) {
            this.jid = jid;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getUserNumber() {
            return userNumber;
        }

        public void setUserNumber(int userNumber) {
            this.userNumber = userNumber;
        }

        public int getCategory() {
            return category;
        }

        public void setCategory(int category) {
            this.category = category;
        }

        /** The room's members. */
        public List<UserListBean> getUserList() {
            return userList;
        }

        public void setUserList(List<UserListBean> userList) {
            this.userList = userList;
        }

        /**
         * A member here carries only display names and no id, so two members whose names match
         * cannot be told apart by this class alone.
         */
        public static class UserListBean {
            private String nickname;
            private String remarkName;

            public String getNickname() {
                return nickname;
            }

            public void setNickname(String nickname) {
                this.nickname = nickname;
            }

            public String getRemarkName() {
                return remarkName;
            }

            public void setRemarkName(String remarkName) {
                this.remarkName = remarkName;
            }
        }
    }
}
