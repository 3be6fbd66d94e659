package com.uzmap.pkg.uzkit.request;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * APICloud引擎http工具的替身（引擎本身无法获得）：请求的表单参数。
 */
public class HttpParams {

    final Map<String, String> values = new LinkedHashMap<>();

    public void addValue(String key, String value) {
        values.put(key, value);
    }
}
