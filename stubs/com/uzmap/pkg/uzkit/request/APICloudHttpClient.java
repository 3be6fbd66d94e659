package com.uzmap.pkg.uzkit.request;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * APICloud引擎http工具的替身（引擎本身无法获得），做真实的请求：
 * http(s)地址以参数为表单POST，带上headers和超时；file:地址从磁盘读取。
 */
public class APICloudHttpClient {

    private static APICloudHttpClient instance;

    private final OkHttpClient client = new OkHttpClient();

    public static synchronized void createInstance(Context context) {
        if (instance == null) {
            instance = new APICloudHttpClient();
        }
    }

    public static synchronized APICloudHttpClient instance() {
        return instance;
    }

    public HttpResult doRequest(HttpPost post) throws IOException {
        if (post.url.startsWith("file:")) {
            return new HttpResult(new String(Files.readAllBytes(new File(post.url.substring("file:".length())).toPath()), StandardCharsets.UTF_8));
        }
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> value : post.params.values.entrySet()) {
            form.add(value.getKey(), value.getValue());
        }
        Request.Builder request = new Request.Builder().url(post.url).post(form.build());
        for (Map.Entry<String, String> header : post.headers.entrySet()) {
            request.addHeader(header.getKey(), header.getValue());
        }
        OkHttpClient timed = client.newBuilder().connectTimeout(post.timeout, TimeUnit.SECONDS)
                .readTimeout(post.timeout, TimeUnit.SECONDS).writeTimeout(post.timeout, TimeUnit.SECONDS).build();
        try (Response response = timed.newCall(request.build()).execute()) {
            return new HttpResult(response.body().string());
        }
    }
}
