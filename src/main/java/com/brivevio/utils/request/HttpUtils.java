/*
 * POSTs a UTF-8 body with the given headers, either directly or through an HTTP proxy chosen from
 * the two fields, and returns the whole reply body as UTF-8 text. Any IOException is rethrown as a
 * RuntimeException.
 */
package com.brivevio.utils.request;

import lombok.AllArgsConstructor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * 请求工具类，设置了 proxyHost 时经 HTTP 代理发送
 */
@AllArgsConstructor
public class HttpUtils {

    private String proxyHost;

    /**
     * Unboxed whenever proxyHost is set, so it must be non-null then; it is ignored when proxyHost
     * is null.
     */
    private Integer proxyPort;

    public String sendPostRequest(String url, Map<String, Object> headers, String body, boolean followRedirects) {
        try {
            Proxy proxy = proxyHost == null ? Proxy.NO_PROXY
                    : new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(proxy);
            connection.setRequestMethod("POST");
            connection.setInstanceFollowRedirects(followRedirects);
            connection.setDoOutput(true);
            for (Map.Entry<String, Object> header : headers.entrySet()) {
                // String.valueOf turns a null header value into the text "null".
                connection.setRequestProperty(header.getKey(), String.valueOf(header.getValue()));
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            // getInputStream throws IOException for 4xx and 5xx statuses, so those replies surface
            // as a RuntimeException instead of a body.
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    reply.write(buffer, 0, n);
                }
            }
            // Bytes are decoded only after all chunks are read, so a multi-byte character split
            // across two 4096-byte reads still decodes intact.
            return new String(reply.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
