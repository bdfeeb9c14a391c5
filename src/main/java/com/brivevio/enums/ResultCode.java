/*
 * Integer result codes with messages; SESSIONEXPIRE and UNAUTHORIZED share identical message text,
 * so callers can tell them apart only by code.
 */
package com.brivevio.enums;

public enum ResultCode {
    EXCEPTION(-1, "exception"),
    SUCCESS(0, "success"),
    FAIL(1, "fail"),
    SESSIONEXPIRE(2, "会话失效，请重新登录"),
    CLOSEPAGE(3, "close page"),
    FAILALERT(4, "fail alert"),
    UNAUTHORIZED(5, "会话失效，请重新登录");

    private Integer code;

    private String message;

    ResultCode(Integer code, String message) {
        this.code = code;
        this.message = message;
    }

    public Integer getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
