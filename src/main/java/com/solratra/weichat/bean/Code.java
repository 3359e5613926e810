package com.solratra.weichat.bean;

/** An SMS code as the server sent it. */
public class Code {
    private String code;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
