/*
 * Stand-in for the platform's open API server, which can't be had here: it checks the caller's appId,
 * signature and AES encryption the way the platform does, and answers with the decrypted request
 * encrypted again and signed with the platform's private key. Nothing else of the platform is rebuilt.
 */
package platform;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.brivevio.enums.OuterRequestCode;
import com.brivevio.utils.digest.AesSignUtil;
import com.brivevio.utils.digest.RsaUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class PlatformServer {

    public static HttpServer start(int port, String appId, String appKey, String callerPublicKey, String privateKey) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            JSONObject reply = new JSONObject();
            try {
                JSONObject request = JSON.parseObject(exchange.getRequestBody(), JSONObject.class);
                String reqData = request.getString("reqData");
                if (!appId.equals(request.getString("appId"))
                        || !RsaUtil.verify(appId, reqData, request.getString("timeStamp"), request.getString("sign"), callerPublicKey)) {
                    throw new SecurityException();
                }
                String data = AesSignUtil.encrypt(appKey, AesSignUtil.decrypt(appKey, reqData));
                String timeStamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                JSONObject obj = new JSONObject();
                obj.put("reqData", data);
                obj.put("timeStamp", timeStamp);
                obj.put("sign", RsaUtil.sign(appId, data, timeStamp, privateKey));
                reply.put("errCode", Integer.valueOf(OuterRequestCode.SUCCESS.getCode()));
                reply.put("errMsg", OuterRequestCode.SUCCESS.getMsg());
                reply.put("obj", obj);
            } catch (Exception e) {
                reply.put("errCode", Integer.valueOf(OuterRequestCode.KEY_ERROR.getCode()));
                reply.put("errMsg", OuterRequestCode.KEY_ERROR.getMsg());
            }
            byte[] bytes = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }
}
