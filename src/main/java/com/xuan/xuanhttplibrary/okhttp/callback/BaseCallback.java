/*
 * Parses the reply as a JSON object, lets ObjectResult read its fields from it, then converts the
 * 'data' member into the class given at construction. With Void.class, or with no data member, the
 * data is left unset.
 */
package com.xuan.xuanhttplibrary.okhttp.callback;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.xuan.xuanhttplibrary.okhttp.result.ObjectResult;

/** A reply whose data is one object of the given class. */
public abstract class BaseCallback<T> extends AbstractCallback<ObjectResult<T>> {
    private final Class<T> type;

    public BaseCallback(Class<T> type) {
        this.type = type;
    }

    @Override
    protected ObjectResult<T> parse(String body) {
        JSONObject json = JSON.parseObject(body);
        ObjectResult<T> result = new ObjectResult<>();
        result.read(json);
        if (type != Void.class && json.containsKey("data")) {
            result.setData(json.getObject("data", type));
        }
        return result;
    }
}
