package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

/**
 * APICloud引擎的替身（引擎本身无法获得）：同步调用的返回值，宿主读取其JSON。
 */
public class ModuleResult {

    private final JSONObject json;

    public ModuleResult(JSONObject json) {
        this.json = json;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
