package com.solratra.weichat.bean;

/** The data of an SMS code request's reply (the server keeps the code: it goes to the phone alone). */
public class Code {
    /**
     * Callers must not expect the sent code in this field.
     */
    private String code;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
