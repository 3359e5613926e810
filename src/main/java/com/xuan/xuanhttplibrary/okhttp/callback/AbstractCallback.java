/*
 * Implements okhttp's Callback: a reply that is not successful, or whose body fails to parse,
 * becomes an error. Both results and errors reach the subclass through the main-thread handler, so
 * onResponse and onError always run on the main thread.
 */
package com.xuan.xuanhttplibrary.okhttp.callback;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/** Reads the reply body into R off the main thread and hands it to onResponse on the main thread. */
public abstract class AbstractCallback<R> implements Callback {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    protected abstract R parse(String body) throws Exception;

    public abstract void onResponse(R result);

    public abstract void onError(Call call, Exception e);

    @Override
    public void onFailure(Call call, IOException e) {
        fail(call, e);
    }

    @Override
    public void onResponse(Call call, Response response) {
        try {
            if (!response.isSuccessful()) {
                // A status outside 200-299 becomes an error before any parsing, e.g. 404 gives
                // 'HTTP 404'.
                throw new IOException("HTTP " + response.code());
            }
            R result = parse(response.body().string());
            // Parsing runs on okhttp's thread; only the result goes over to the main thread.
            mainHandler.post(() -> onResponse(result));
        } catch (Exception e) {
            fail(call, e);
        } finally {
            // The response is closed in every case, after its body has been read.
            response.close();
        }
    }

    public void fail(Call call, Exception e) {
        mainHandler.post(() -> onError(call, e));
    }
}
