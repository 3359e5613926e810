/*
 * Builds an okhttp3 request from a url and a parameter map and runs it on okhttp's threads. The
 * static client is shared by every call; RequestBuilder collects the method, url and parameters,
 * and build turns them into a RequestCall. A url okhttp can't parse yields a call that only
 * reports the error, so a failure of either kind reaches the same callback through
 * AbstractCallback.fail.
 */
package com.xuan.xuanhttplibrary.okhttp;

import com.xuan.xuanhttplibrary.okhttp.callback.AbstractCallback;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The app's HTTP helper over okhttp3: {@code HttpUtils.get().url(..).params(..).build().execute(callback)}.
 * GET sends the params in the query string, POST as a form; the reply reaches the callback on the main thread.
 */
public class HttpUtils {
    /**
     * One client with 15-second connect and read timeouts, shared by every request.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();

    public static RequestBuilder get() {
        return new RequestBuilder(false);
    }

    public static RequestBuilder post() {
        return new RequestBuilder(true);
    }

    public static class RequestBuilder {
        private final boolean post;
        private String url;
        /**
         * A LinkedHashMap keeps the parameters in insertion order; a repeated key keeps its last
         * value.
         */
        private final Map<String, String> params = new LinkedHashMap<>();

        RequestBuilder(boolean post) {
            this.post = post;
        }

        public RequestBuilder url(String url) {
            this.url = url;
            return this;
        }

        public RequestBuilder params(Map<String, String> params) {
            // Adds to any parameters given before rather than replacing them.
            this.params.putAll(params);
            return this;
        }

        public RequestCall build() {
            Request.Builder request = new Request.Builder();
            // parse returns null for a url it can't read.
            HttpUrl httpUrl = HttpUrl.parse(url);
            if (httpUrl == null) {
                // The error is kept and reported through the callback on execute, so build does
                // not throw for a bad url.
                return new RequestCall(null, new IllegalArgumentException("bad url: " + url));
            }
            if (post) {
                FormBody.Builder form = new FormBody.Builder();
                for (Map.Entry<String, String> e : params.entrySet()) {
                    // Null values are skipped, so such a parameter is left out instead of being
                    // sent empty.
                    if (e.getValue() != null) {
                        form.add(e.getKey(), e.getValue());
                    }
                }
                request.url(httpUrl).post(form.build());
            } else {
                // Query parameters already in the url are kept, and the new ones are encoded and
                // appended.
                HttpUrl.Builder query = httpUrl.newBuilder();
                for (Map.Entry<String, String> e : params.entrySet()) {
                    if (e.getValue() != null) {
                        query.addQueryParameter(e.getKey(), e.getValue());
                    }
                }
                request.url(query.build());
            }
            return new RequestCall(request.build(), null);
        }
    }

    public static class RequestCall {
        private final Request request;
        private final Exception error;

        RequestCall(Request request, Exception error) {
            this.request = request;
            this.error = error;
        }

        public void execute(AbstractCallback<?> callback) {
            if (request == null) {
                // A build error reaches onError on the main thread, with no Call.
                callback.fail(null, error);
                return;
            }
            client.newCall(request).enqueue(callback);
        }
    }
}
