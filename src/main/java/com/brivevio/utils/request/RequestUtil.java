/*
 * Builds, encrypts and signs JSON requests to a remote service, then verifies and decrypts its
 * replies. The static init overloads check the credentials and create the HttpUtils. doPost then
 * calls generateJsonStringForRequest, which picks the payment or basic-info layout by whether
 * orderNo is present. Both layouts feed generateJsonString, which AES-encrypts the inner data with
 * appKey and RSA-signs it with signKey. The reply's obj is verified with publicKey, decrypted with
 * appKey and mapped to responseType; every call reads the same instance fields.
 */
package com.brivevio.utils.request;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.brivevio.enums.OuterRequestCode;
import com.brivevio.utils.digest.AesSignUtil;
import com.brivevio.utils.digest.RsaUtil;
import com.brivevio.vo.Result;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

@Data
@NoArgsConstructor
public class RequestUtil {

    //公钥
    private String publicKey;

    /**
     * 服务URL
     */
    private String serviceUrl;

    /**
     * 企业标识
     */
    private String appId;

    /**
     * 加密密钥
     */
    private String appKey;

    /**
     * 签名密钥
     */
    private String signKey;

    private String encryMethod;

    /**
     * Defaults to 1, the same value the five-argument init passes on.
     */
    private byte tsType = 1;

    /**
     * 请求工具类
     */
    private HttpUtils httpUtils;

    /**
     * token
     */
    private String Authorization;


    /**
     * Used by init, which fills the remaining fields after construction.
     */
    private RequestUtil(String encryMethod, byte tsType) {
        this.encryMethod = encryMethod;
        this.tsType = tsType;
    }

    /**
     * Shortest form: no encryMethod, tsType 1 and no proxy.
     */
    public static RequestUtil init(String serviceUrl, String appId, String appKey, String signKey, String publicKey) {
        return init(serviceUrl, appId, appKey, signKey, publicKey, null, (byte) 1);
    }

    public static RequestUtil init(String serviceUrl, String appId, String appKey, String signKey, String publicKey, String encryMethod, byte tsType) {
        return init(serviceUrl, appId, appKey, signKey, publicKey, encryMethod, tsType, null, null);
    }

    /**
     * publicKey is not checked here; doPost needs it only when it verifies a reply that carries
     * obj.
     */
    public static RequestUtil init(String serviceUrl, String appId, String appKey, String signKey, String publicKey, String encryMethod, byte tsType, String proxyHost, Integer proxyPort) {
        Asserts.isNotBlank(appId, "appId is null");
        Asserts.isNotBlank(appKey, "appKey is null");
        Asserts.isNotBlank(signKey, "signKey is null");
        Asserts.isNotBlank(serviceUrl, "serviceUrl is null");
        RequestUtil request = new RequestUtil(encryMethod, tsType);
        request.serviceUrl = serviceUrl;
        request.appId = appId;
        request.appKey = appKey;
        request.signKey = signKey;
        request.publicKey = publicKey;
        // Each instance gets its own HttpUtils built from the proxy settings.
        request.httpUtils = new HttpUtils(proxyHost, proxyPort);


        return request;
    }

    // POST 请求方法
    public <T> Result<T> doPost(String path, Map<String, Object> req, Class<T> responseType) {
        Asserts.notNull(req, "req is null");
        // Plain concatenation, so any separator between serviceUrl and path must come from one of
        // them.
        String url = this.serviceUrl + path;
        T res = null;
        if (req == null) req = new HashMap<String, Object>();
        String jsonString = null;
        Map<String, Object> jsonMap = null;
        try {
            jsonString = generateJsonStringForRequest(req);
        } catch (IOException e) {
            // The IOException is rethrown unchecked, so callers see no checked exception.
            throw new RuntimeException(e);
        }
        try {
            Map<String, Object> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            headers.put("Authorization", ""); // Add Authorization token if needed
            String response = httpUtils.sendPostRequest(url, headers, jsonString, false);
            ObjectMapper objectMapper = new ObjectMapper();
            // Jackson reads small JSON integers into a raw Map as Integer.
            jsonMap = objectMapper.readValue(response, Map.class);
            // Integer.valueOf("10246") gives 10246, which equals only an Integer errCode; a string
            // "10246" in the reply would not match and would fall through.
            if (jsonMap.get("errCode") != null && jsonMap.get("errCode").equals(Integer.valueOf(OuterRequestCode.KEY_ERROR.getCode()))) {
                // Returns early, before the reply's obj is touched.
                return Result.failure((String) jsonMap.get("errMsg"), (Integer) jsonMap.get("errCode"));
            }
            // obj is written out with fastjson and parsed again with Jackson; a missing obj
            // becomes "null", dataMap is null, and the result carries only errCode and errMsg.
            String data = JSONObject.toJSONString(jsonMap.get("obj"));
            Map<String, Object> dataMap = objectMapper.readValue(data, Map.class);
            if (dataMap != null) {
                // reqData must be present whenever obj is.
                String reqData = dataMap.get("reqData").toString();
                try {
                    // Checks the same trio that generateJsonString signs (appId, ciphertext,
                    // timeStamp), so verification runs on the still-encrypted reqData before
                    // decryption.
                    boolean verify = RsaUtil.verify(appId, reqData, (String) dataMap.get("timeStamp"), (String) dataMap.get("sign"), publicKey);
                    if (!verify) {
                        return Result.failure("对方签名不一致", 1025);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("验签失败，检查公钥是否正确", e);
                }
                String decrypt = null;
                try {
                    // Uses the same appKey that encrypts outgoing requests.
                    decrypt = AesSignUtil.decrypt(appKey, reqData);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }

                // The decrypted text must be JSON that matches responseType.
                res = objectMapper.readValue(decrypt, responseType);
            }
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
        Result<T> tResult = new Result<>();
        // errCode must be a JSON integer for this cast to succeed.
        tResult.setErrCode((Integer) jsonMap.get("errCode"));
        tResult.setErrMsg((String) jsonMap.get("errMsg"));
        tResult.setObj(res);
        return tResult;
    }


    private String generateJsonStringForRequest(Map<String, Object> req) throws IOException {
        // Checks only for the key, so orderNo mapped to null still selects the payment layout.
        if (!req.containsKey("orderNo")) {
            return generateJsonStringForBasicInfo(req);
        } else {
            return generateJsonStringForPayInfo(req);
        }
    }


    /**
     * 获取基本信息
     */
    private String generateJsonStringForBasicInfo(Map<String, Object> req) throws IOException {
        String name = Asserts.getStringParameter(req, "name", false);  // 姓名
        String idCard = Asserts.getStringParameter(req, "idCard", false);  // 身份证号
        String bankAccount = Asserts.getStringParameter(req, "bankAccount", false);  // 银行账户
        String mobilePhone = Asserts.getStringParameter(req, "mobilePhone", false);  // 手机号
        String idCardFront = Asserts.getStringParameter(req, "idCardFront", false);  // 身份证正面照片
        String idCardBack = Asserts.getStringParameter(req, "idCardBack", false);  // 身份证反面照片
        String parkId = Asserts.getStringParameter(req, "parkId", false);  // 园区ID
        String reqType = Asserts.getStringParameter(req, "reqType", true);  // 请求类型
        // Fetched with false here but with true in the payment layout.
        String seqNumber = Asserts.getStringParameter(req, "seqNumber", false);  // 序列号
        String protocolVer = Asserts.getStringParameter(req, "protocolVer", true);  // 协议版本
        String isSign = Asserts.getStringParameter(req, "isSign", false);  // 是否签合同
        // 构建最内层的 JSON（数据相关信息）
        JSONObject nestedJson = new JSONObject();
        nestedJson.put("name", name);
        nestedJson.put("idCard", idCard);
        nestedJson.put("bankAccount", bankAccount);
        nestedJson.put("mobilePhone", mobilePhone);
        nestedJson.put("idCardFront", idCardFront);
        nestedJson.put("idCardBack", idCardBack);
        nestedJson.put("parkId", parkId);
        nestedJson.put("isSign", isSign);
        // 获取加密的json结构
        return generateJsonString(nestedJson, protocolVer, reqType, seqNumber);
    }


    /**
     * 支付信息
     */
    private String generateJsonStringForPayInfo(Map<String, Object> req) throws IOException {
        String orderNo = Asserts.getStringParameter(req, "orderNo", false);  // 订单号
        String payType = Asserts.getStringParameter(req, "payType", false);  // 支付类型
        // The cast is unchecked; a missing payList becomes an empty list and is sent as
        // "payList":[].
        List<Map<String, Object>> payList = Optional.ofNullable(req.get("payList"))
                .map(obj -> (List<Map<String, Object>>) obj)
                .orElse(new ArrayList<>());  // 支付列表
        String subAccountId = Asserts.getStringParameter(req, "subAccountId", false);  // 子账户ID
        String protocolVer = Asserts.getStringParameter(req, "protocolVer", true);  // 协议版本
        String reqType = Asserts.getStringParameter(req, "reqType", true);  // 请求类型
        String seqNumber = Asserts.getStringParameter(req, "seqNumber", true);  // 序列号
        String callbackUrl = Asserts.getStringParameter(req, "callbackUrl", false);  // 回调地址

        // 构建最内层的 JSON（数据相关信息）
        JSONObject nestedJson = new JSONObject();
        nestedJson.put("orderNo", orderNo);
        nestedJson.put("subAccountId", subAccountId);
        nestedJson.put("payType", payType);
        nestedJson.put("callbackUrl", callbackUrl);
        // 构建 payList
        JSONArray payListArray = new JSONArray();
        // Each entry is cut down to six keys; other keys are dropped and absent ones stay null.
        for (int i = 0; i < payList.size(); i++) {
            Map<String, Object> paymentInfoMap = payList.get(i);
            JSONObject paymentInfoJson = new JSONObject();
            paymentInfoJson.put("account", paymentInfoMap.get("account"));
            paymentInfoJson.put("payee", paymentInfoMap.get("payee"));
            paymentInfoJson.put("idCard", paymentInfoMap.get("idCard"));
            paymentInfoJson.put("phone", paymentInfoMap.get("phone"));
            paymentInfoJson.put("amount", paymentInfoMap.get("amount"));
            paymentInfoJson.put("summary", paymentInfoMap.get("summary"));
            payListArray.add(paymentInfoJson);
        }
        nestedJson.put("payList", payListArray);
        // 获取加密的json结构
        return generateJsonString(nestedJson, protocolVer, reqType, seqNumber);
    }


    // 生成 JSON 字符串
    private String generateJsonString(JSONObject nestedJson, String protocolVer, String reqType, String seqNumber)
            throws IOException {
        // 构建中间层的 JSON（增加 reqType 和 seqNumber）
        JSONObject reqDataJson = new JSONObject();
        // reqType and seqNumber sit inside the encrypted part, so only protocolVer travels outside
        // it.
        reqDataJson.put("data", nestedJson);
        reqDataJson.put("reqType", reqType);
        reqDataJson.put("seqNumber", seqNumber);
        // 加密数据
        String encrypt = null;
        try {
            encrypt = AesSignUtil.encrypt(appKey, reqDataJson.toString());
        } catch (Exception e) {
            // Only a message is thrown here; the cause is not attached.
            throw new RuntimeException("密钥错误");
        }
        // 获取当前时间
        LocalDateTime now = LocalDateTime.now();
        // 定义日期时间格式
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // 将当前时间转换为字符串
        String timeStamp = now.format(formatter);
        // 生成签名摘要
        String sign = null;
        try {
            // The signature covers the ciphertext, not the plain JSON, which is why the reply is
            // verified before it is decrypted.
            sign = RsaUtil.sign(appId, encrypt, timeStamp, signKey);
        } catch (Exception e) {
            throw new RuntimeException("生成签名摘要失败，检查密钥是否正确", e);
        }
        // 构建最外层的 JSON
        JSONObject outerRequestJson = new JSONObject();
        // The outer layer: appId, ciphertext, timestamp, signature and protocol version.
        outerRequestJson.put("appId", appId);
        outerRequestJson.put("reqData", encrypt);
        outerRequestJson.put("timeStamp", timeStamp);
        outerRequestJson.put("sign", sign);
        outerRequestJson.put("protocolVer", protocolVer);  // 添加协议版本字段
        // 返回最终的 JSON 字符串
        return outerRequestJson.toString();
    }
}
