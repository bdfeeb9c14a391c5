/*
 * Tests RequestUtil end to end against one PlatformServer started for the whole class. It checks
 * that init and doPost refuse missing settings and fields with exact messages, and that requests
 * come back verified and decrypted. It also checks that a wrong key on either side gives the
 * expected error and that proxy settings route the traffic. The caller pair signs requests, the
 * platform pair signs replies, and the other pair is one that neither side expects.
 */
package com.brivevio.utils.request;

import com.brivevio.vo.Result;
import com.sun.net.httpserver.HttpServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import platform.PlatformServer;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class RequestUtilTest {

    private static final String APP_ID = "app-1";
    private static final String APP_KEY = "0123456789abcdef";
    private static KeyPair caller;
    private static KeyPair platform;
    private static KeyPair other;
    private static HttpServer server;
    private static String url;

    @BeforeClass
    public static void startPlatform() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        caller = generator.generateKeyPair();
        platform = generator.generateKeyPair();
        other = generator.generateKeyPair();
        server = PlatformServer.start(0, APP_ID, APP_KEY, encode(caller.getPublic().getEncoded()), encode(platform.getPrivate().getEncoded()));
        url = "http://localhost:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopPlatform() {
        server.stop(0);
    }

    private static String encode(byte[] key) {
        return Base64.getEncoder().encodeToString(key);
    }

    /**
     * signer supplies the private key that signs requests and platformKeys the public key that
     * checks replies, so passing other for one of them breaks one direction only.
     */
    private static RequestUtil client(String appKey, KeyPair signer, KeyPair platformKeys) {
        return RequestUtil.init(url, APP_ID, appKey, encode(signer.getPrivate().getEncoded()), encode(platformKeys.getPublic().getEncoded()));
    }

    private static Map<String, Object> basicInfo() {
        Map<String, Object> req = new HashMap<>();
        req.put("name", "张三");
        req.put("idCard", "110101199003077777");
        req.put("reqType", "basicInfo");
        req.put("protocolVer", "1.0");
        return req;
    }

    private static Map<String, Object> payment() {
        Map<String, Object> payee = new HashMap<>();
        payee.put("payee", "李四");
        payee.put("amount", "250.50");
        Map<String, Object> req = new HashMap<>();
        req.put("orderNo", "ORD1");
        req.put("reqType", "pay");
        req.put("protocolVer", "1.0");
        req.put("seqNumber", "SEQ1");
        req.put("payList", Collections.singletonList(payee));
        return req;
    }

    /**
     * fail throws an AssertionError, which is not a RuntimeException, so a call that wrongly
     * succeeds is not swallowed by the catch.
     */
    private static void assertRefused(Runnable call, String message) {
        try {
            call.run();
            fail("expected: " + message);
        } catch (RuntimeException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void initRefusesBlankSettings() {
        assertRefused(() -> RequestUtil.init(url, " ", APP_KEY, "s", "p"), "appId is null");
        assertRefused(() -> RequestUtil.init(url, APP_ID, null, "s", "p"), "appKey is null");
        assertRefused(() -> RequestUtil.init(url, APP_ID, APP_KEY, "", "p"), "signKey is null");
        assertRefused(() -> RequestUtil.init(null, APP_ID, APP_KEY, "s", "p"), "serviceUrl is null");
    }

    @Test
    public void doPostRefusesMissingRequiredFieldsBeforeSending() {
        // The host never resolves and "s" and "p" are not usable key material, so the expected
        // message can only come from a check made before signing or sending.
        RequestUtil client = RequestUtil.init("http://platform.invalid", APP_ID, APP_KEY, "s", "p");
        for (String key : new String[]{"reqType", "protocolVer"}) {
            Map<String, Object> req = basicInfo();
            req.remove(key);
            assertRefused(() -> client.doPost("/basic", req, Map.class), key + " is null");
        }
        Map<String, Object> req = payment();
        // The basic-info requests succeed without seqNumber in other tests, so this field is
        // demanded only of the payment request here.
        req.remove("seqNumber");
        assertRefused(() -> client.doPost("/pay", req, Map.class), "seqNumber is null");
    }

    @Test
    public void appKeyOfWrongLengthIsAKeyError() {
        // "short" is 5 bytes, not a valid AES key length, and doPost throws with the key-error
        // message instead of returning a Result.
        assertRefused(() -> client("short", caller, platform).doPost("/basic", basicInfo(), Map.class), "密钥错误");
    }

    @Test
    public void basicInfoRequestComesBackVerifiedAndDecrypted() {
        Result<Map> result = client(APP_KEY, caller, platform).doPost("/basic", basicInfo(), Map.class);
        assertEquals(Integer.valueOf(0), result.getErrCode());
        // The server echoes the decrypted reqData, so the fields reappearing under data, with
        // reqType at the top level, show the payload layout RequestUtil produces and reads back.
        Map<String, Object> data = (Map<String, Object>) result.getObj().get("data");
        assertEquals("张三", data.get("name"));
        assertEquals("110101199003077777", data.get("idCard"));
        assertEquals("basicInfo", result.getObj().get("reqType"));
    }

    @Test
    public void paymentRequestCarriesItsPayList() {
        Result<Map> result = client(APP_KEY, caller, platform).doPost("/pay", payment(), Map.class);
        assertEquals(Integer.valueOf(0), result.getErrCode());
        Map<String, Object> data = (Map<String, Object>) result.getObj().get("data");
        Map<String, Object> payee = ((List<Map<String, Object>>) data.get("payList")).get(0);
        assertEquals("李四", payee.get("payee"));
        assertEquals("250.50", payee.get("amount"));
    }

    @Test
    public void replySignedByAnotherPlatformKeyIsRejected() {
        // Replies are signed with the platform's private key but checked against the other pair's
        // public key, so the client reports errCode 1025 in the Result instead of throwing.
        Result<Map> result = client(APP_KEY, caller, other).doPost("/basic", basicInfo(), Map.class);
        assertEquals(Integer.valueOf(1025), result.getErrCode());
        assertEquals("对方签名不一致", result.getErrMsg());
    }

    @Test
    public void signKeyUnknownToPlatformIsAKeyError() {
        // The server checks the signature with the caller's public key, rejects this one, and
        // answers with a key error, which RequestUtil passes through as errCode 10246.
        Result<Map> result = client(APP_KEY, other, platform).doPost("/basic", basicInfo(), Map.class);
        assertEquals(Integer.valueOf(10246), result.getErrCode());
        assertEquals("密钥错误", result.getErrMsg());
    }

    @Test
    public void requestGoesThroughProxy() {
        // The service host never resolves, so errCode 0 means the request reached the local server
        // acting as the HTTP proxy.
        RequestUtil client = RequestUtil.init("http://platform.invalid", APP_ID, APP_KEY, encode(caller.getPrivate().getEncoded()),
                encode(platform.getPublic().getEncoded()), null, (byte) 1, "localhost", server.getAddress().getPort());
        assertEquals(Integer.valueOf(0), client.doPost("/basic", basicInfo(), Map.class).getErrCode());
    }
}
