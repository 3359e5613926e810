/*
 * Carries the fields of a login or registration reply as plain getters and setters: the user's own
 * details, the tokens, and two nested groups for server-side settings and the previous login. The
 * accessToken field is bound to the JSON key "access_token" through fastjson's JSONField, while
 * every other field maps by its own name.
 */
package com.solratra.weichat.bean;

import com.alibaba.fastjson.annotation.JSONField;

/** The server's reply to a login or a registration. */
public class LoginRegisterResult {
    private String userId;
    private String nickName;
    private String telephone;
    /**
     * Without this annotation fastjson would look for the key "accessToken" and leave the token
     * null.
     */
    @JSONField(name = "access_token")
    private String accessToken;
    private String xmppPassword;
    private boolean payPassword;
    private int isupdate;
    /**
     * Settings and login stay null when the reply lacks those objects, so callers must check
     * before reading them.
     */
    private Settings settings;
    private Login login;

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

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /** The password of the user's chat account. */
    public String getXmppPassword() {
        return xmppPassword;
    }

    public void setXmppPassword(String xmppPassword) {
        this.xmppPassword = xmppPassword;
    }

    public boolean getPayPassword() {
        return payPassword;
    }

    public void setPayPassword(boolean payPassword) {
        this.payPassword = payPassword;
    }

    public int getIsupdate() {
        return isupdate;
    }

    public void setIsupdate(int isupdate) {
        this.isupdate = isupdate;
    }

    public Settings getSettings() {
        return settings;
    }

    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    public Login getLogin() {
        return login;
    }

    public void setLogin(Login login) {
        this.login = login;
    }

    /** The user's settings kept on the server. */
    public static class Settings {
        /**
         * Both settings default to 0 when the reply omits them.
         */
        private int isEncrypt;
        private int multipleDevices;

        /** 1: the user is logged in on several devices at once. */
        public int getMultipleDevices() {
            return multipleDevices;
        }

        public void setMultipleDevices(int multipleDevices) {
            this.multipleDevices = multipleDevices;
        }

        public int getIsEncrypt() {
            return isEncrypt;
        }

        public void setIsEncrypt(int isEncrypt) {
            this.isEncrypt = isEncrypt;
        }
    }

    /** The user's last login before this one. */
    public static class Login {
        private String serial;

        public String getSerial() {
            return serial;
        }

        public void setSerial(String serial) {
            this.serial = serial;
        }
    }
}
