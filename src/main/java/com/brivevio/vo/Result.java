/*
 * Holds a reply's error code, message and typed payload, with Lombok generating the accessors.
 */
package com.brivevio.vo;

import lombok.Data;

/**
 * 请求结果
 */
@Data
public class Result<T> {

    private Integer errCode;

    private String errMsg;

    private T obj;

    /**
     * Leaves obj null, so callers read errCode before touching the payload.
     */
    public static <T> Result<T> failure(String errMsg, Integer errCode) {
        Result<T> result = new Result<>();
        result.setErrCode(errCode);
        result.setErrMsg(errMsg);
        return result;
    }
}
