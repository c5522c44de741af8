/*
 * Unchecked exception carrying a message and optional cause, plus code, type and data that only
 * setters fill and that stay null otherwise.
 */
package com.sylatia.openapi.exceptions;

/**
 * 业务异常, 带错误码、类型和数据
 */
public class BusinessException extends RuntimeException {

    private String code;
    private String type;
    private Object data;

    public BusinessException(String msg) {
        super(msg);
    }

    public BusinessException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
