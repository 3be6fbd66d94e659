package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

/**
 * APICloud引擎的替身（引擎本身无法获得）：一次脚本调用，由宿主用调用的JSON参数和回调生成。
 */
public class UZModuleContext {

    //宿主的回调：ret为成功结果，err为错误，delete为true表示这次调用已结束
    public interface Callback {
        void answer(JSONObject ret, JSONObject err, boolean delete);
    }

    private final JSONObject params;
    private final Callback callback;

    public UZModuleContext(JSONObject params, Callback callback) {
        this.params = params;
        this.callback = callback;
    }

    public String optString(String name) {
        return params.optString(name);
    }

    public JSONObject optJSONObject(String name) {
        return params.optJSONObject(name);
    }

    public int optInt(String name) {
        return params.optInt(name);
    }

    public int optInt(String name, int defaultValue) {
        return params.optInt(name, defaultValue);
    }

    public long optLong(String name, long defaultValue) {
        return params.optLong(name, defaultValue);
    }

    public boolean optBoolean(String name, boolean defaultValue) {
        return params.optBoolean(name, defaultValue);
    }

    public void success(JSONObject ret, boolean delete) {
        callback.answer(ret, null, delete);
    }

    public void error(JSONObject ret, JSONObject err, boolean delete) {
        callback.answer(ret, err, delete);
    }
}
