/*
 * Sends every JSON request as an asynchronous GET through one shared OkHttpClient. An optional
 * system property can redirect the requests to another server.
 */
package com.dalreto.utils;

import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * 网络请求：所有 JSON 接口都通过这里发 GET 请求
 */
public class DownJson {

    private static final OkHttpClient client = new OkHttpClient();

    public static void httpjson(String url, Callback cb) {
        // 设置了服务器地址（-Dmycommunity.server=http://127.0.0.1:8080）时，保留路径和参数，改发到该服务器
        String server = System.getProperty("mycommunity.server");
        if (server != null && !"".equals(server)) {
            // The scheme, host and port come from the server property, and the path and query come
            // from the given URL. HttpUrl.get throws if either string is not a valid http or https
            // URL.
            HttpUrl original = HttpUrl.get(url);
            url = HttpUrl.get(server).newBuilder()
                    .encodedPath(original.encodedPath())
                    .encodedQuery(original.encodedQuery())
                    .build().toString();
        }
        Request request = new Request.Builder().url(url).build();
        // enqueue returns at once, and OkHttp calls cb on one of its background threads, not on
        // the main thread.
        client.newCall(request).enqueue(cb);
    }
}
