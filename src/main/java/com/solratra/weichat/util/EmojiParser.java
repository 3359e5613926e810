package com.solratra.weichat.util;

/** Turns emoji codes in a text into pictures; the app ships no emoji pictures, so codes show as typed. */
public class EmojiParser {

    public static CharSequence parse(CharSequence text, boolean large) {
        return text;
    }
}
