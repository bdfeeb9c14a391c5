/*
 * Signs and checks the concatenation appId + reqData + timeStamp with SHA256withRSA, using Base64
 * keys and a Base64 signature. Both sides must join the three strings in this same order, or
 * verification fails.
 */
package com.brivevio.utils.digest;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * RSA 签名与验签（SHA256withRSA，内容为 appId + reqData + timeStamp，密钥 Base64）
 */
public class RsaUtil {

    private static final String ALGORITHM = "SHA256withRSA";

    public static String sign(String appId, String reqData, String timeStamp, String privateKey) throws Exception {
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        Signature signature = Signature.getInstance(ALGORITHM);
        // The private key must be Base64 of PKCS#8 bytes, as PrivateKey.getEncoded gives for RSA;
        // other bytes make generatePrivate throw.
        signature.initSign(keyFactory.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey))));
        signature.update((appId + reqData + timeStamp).getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    public static boolean verify(String appId, String reqData, String timeStamp, String sign, String publicKey) throws Exception {
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        Signature signature = Signature.getInstance(ALGORITHM);
        signature.initVerify(keyFactory.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
        signature.update((appId + reqData + timeStamp).getBytes(StandardCharsets.UTF_8));
        // A wrong key or an altered field returns false, while malformed Base64 or key bytes throw
        // instead.
        return signature.verify(Base64.getDecoder().decode(sign));
    }
}
