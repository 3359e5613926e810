package com.solratra.weichat.view.chatHolder;

/**
 * Immutable pair of two strings; either may be null.
 */
public class StringPair {
    public final String first;
    public final String second;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
