/*
 * Serializable result of an interface call: a success flag, a code and message as strings, and a
 * payload of type T, all read and written through plain accessors with no checks, so any field may
 * be null.
 */
package com.sylatia.openapi.common.dto;

import java.io.Serializable;

/**
 * 接口调用结果
 */
public class ResultDTO<T> implements Serializable {

    private Boolean success;
    private String code;
    private String message;
    private T data;

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
