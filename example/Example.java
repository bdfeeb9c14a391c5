/*
 * Makes two RSA key pairs and gives the local platform server the caller's public key and the
 * platform's private key. The client gets the other two halves, so each side can check what the
 * other signs. It then posts a basic-info map and a payment map, prints each Result, and stops the
 * server.
 */
import com.brivevio.utils.request.RequestUtil;
import com.sun.net.httpserver.HttpServer;
import platform.PlatformServer;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends a basic-info request and a payment request to the stand-in platform server and prints both results.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair caller = generator.generateKeyPair();
        KeyPair platform = generator.generateKeyPair();
        // Sixteen ASCII characters give 16 UTF-8 bytes, a valid AES-128 key, and client and server
        // must hold the same one.
        String appKey = "0123456789abcdef";
        // Port 0 lets the OS pick a free port, which the client URL then reads back from the bound
        // address.
        HttpServer server = PlatformServer.start(0, "demo-app", appKey,
                encode(caller.getPublic().getEncoded()), encode(platform.getPrivate().getEncoded()));
        RequestUtil client = RequestUtil.init("http://localhost:" + server.getAddress().getPort(), "demo-app", appKey,
                encode(caller.getPrivate().getEncoded()), encode(platform.getPublic().getEncoded()));

        Map<String, Object> basicInfo = new HashMap<>();
        basicInfo.put("name", "张三");
        basicInfo.put("idCard", "110101199003077777");
        basicInfo.put("bankAccount", "6222020200112233445");
        basicInfo.put("mobilePhone", "13800138000");
        basicInfo.put("parkId", "P001");
        basicInfo.put("isSign", "1");
        basicInfo.put("reqType", "basicInfo");
        basicInfo.put("protocolVer", "1.0");
        System.out.println(client.doPost("/api/basicInfo", basicInfo, Map.class));

        Map<String, Object> payInfo = new HashMap<>();
        payInfo.put("orderNo", "ORD20261210001");
        payInfo.put("payType", "1");
        payInfo.put("reqType", "pay");
        payInfo.put("protocolVer", "1.0");
        payInfo.put("seqNumber", "SEQ0001");
        payInfo.put("payList", Arrays.asList(payee("张三", "100.00"), payee("李四", "250.50")));
        System.out.println(client.doPost("/api/pay", payInfo, Map.class));
        server.stop(0);
    }

    private static Map<String, Object> payee(String name, String amount) {
        Map<String, Object> payee = new HashMap<>();
        payee.put("payee", name);
        payee.put("account", "6222020200112233445");
        payee.put("amount", amount);
        payee.put("summary", "劳务费");
        return payee;
    }

    /**
     * getEncoded yields X.509 bytes for an RSA public key and PKCS#8 bytes for a private one,
     * which are the forms RsaUtil decodes.
     */
    private static String encode(byte[] key) {
        return Base64.getEncoder().encodeToString(key);
    }
}
