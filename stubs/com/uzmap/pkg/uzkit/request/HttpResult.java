package com.uzmap.pkg.uzkit.request;

/**
 * APICloud引擎http工具的替身（引擎本身无法获得）：请求的结果，data为应答的文本。
 */
public class HttpResult {

    public final String data;

    HttpResult(String data) {
        this.data = data;
    }
}
