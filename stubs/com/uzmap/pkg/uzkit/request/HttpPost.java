package com.uzmap.pkg.uzkit.request;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * APICloud引擎http工具的替身（引擎本身无法获得）：一个POST请求，超时以秒计。
 */
public class HttpPost {

    final String url;
    final HttpParams params;
    final Map<String, String> headers = new LinkedHashMap<>();
    int timeout = 15;

    public HttpPost(String url, HttpParams params) {
        this.url = url;
        this.params = params;
    }

    public void addHeader(String key, String value) {
        headers.put(key, value);
    }

    public void setTimeout(int seconds) {
        timeout = seconds;
    }
}
