package com.xuan.xuanhttplibrary.okhttp.callback;

/** A reply read as plain text. */
public abstract class StringCallback extends AbstractCallback<String> {

    /**
     * The raw body, unparsed. Non-2xx replies still go to onError.
     */
    @Override
    protected String parse(String body) {
        return body;
    }
}
