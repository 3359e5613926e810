package com.solratra.weichat.bean;

/** The logged-in user's session with the API server. */
public class UserStatus {
    /**
     * Null until it is set; check it before building an API request.
     */
    public String accessToken;
}
