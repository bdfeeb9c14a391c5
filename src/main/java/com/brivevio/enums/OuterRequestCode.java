/*
 * Holds string result codes with short messages for outward-facing requests. The OBJECT shape
 * makes Jackson write each constant as an object of its getter properties instead of its name.
 */
package com.brivevio.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum OuterRequestCode {
    SUCCESS("0", "success"),
    FAIL("1", "fail"),
    NAME_ERROR("10242", "姓名错误"),
    ID_CARD_ERROR("10243", "身份证号错误"),
    MOBILE_PHONE_ERROR("10244", "手机号错误"),
    BANK_CARD_ERROR("10245", "银行卡号错误"),
    KEY_ERROR("10246", "密钥错误"),
    ID_CARD_FRONT_ERROR("10247", "身份证信息错误"),
    ID_CARD_PHOTO_ERROR("10249", "身份证(正/反)照片不能为空"),
    /**
     * Codes differ in length ("10249" then "102410"), so compare them as whole strings.
     * RequestUtil parses KEY_ERROR with Integer.valueOf, so every code must stay a numeric string.
     */
    INFORMATION_IS_EMPTY("102410", "信息为空"),
    PROTOCOL_VERSION_ERROR("102411", "协议版本号错误"),
    SERIAL_NUMBER("102412", "流水号错误"),
    REQUEST_TYPE_ERROR("102413", "接口类型错误"),
    DATA_ERROR("102414", "数据错误");
    private String code;
    private String msg;

    public String getCode() {
        return this.code;
    }

    public String getMsg() {
        return this.msg;
    }

    OuterRequestCode(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }
}
