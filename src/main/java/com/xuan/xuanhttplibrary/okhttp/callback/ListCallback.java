/*
 * Parses a JSON reply body into an ArrayResult. Result.read takes the code and message first. Then
 * the "data" array, when present, becomes a list of the class given at construction.
 */
package com.xuan.xuanhttplibrary.okhttp.callback;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.xuan.xuanhttplibrary.okhttp.result.ArrayResult;

/** A reply whose data is a list of objects of the given class. */
public abstract class ListCallback<T> extends AbstractCallback<ArrayResult<T>> {
    private final Class<T> type;

    public ListCallback(Class<T> type) {
        this.type = type;
    }

    @Override
    protected ArrayResult<T> parse(String body) {
        JSONObject json = JSON.parseObject(body);
        ArrayResult<T> result = new ArrayResult<>();
        result.read(json);
        JSONArray data = json.getJSONArray("data");
        // If there is no data array, or if Void.class is the type, the data stays null, so callers
        // that need only the result code can pass Void.class.
        if (data != null && type != Void.class) {
            result.setData(data.toJavaList(type));
        }
        return result;
    }
}
