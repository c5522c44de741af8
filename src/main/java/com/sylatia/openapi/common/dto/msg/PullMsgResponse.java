/*
 * Serializable holder for a pulled message after processing into plain text: orgCode, messageCode
 * and messageContent as strings, set and read without validation; MsgClientTest reads all three
 * after a push-then-pull round trip.
 */
package com.sylatia.openapi.common.dto.msg;

import java.io.Serializable;

/**
 * 拉取报文处理后的明文结果
 */
public class PullMsgResponse implements Serializable {

    private String orgCode;
    private String messageCode;
    private String messageContent;

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public String getMessageCode() {
        return messageCode;
    }

    public void setMessageCode(String messageCode) {
        this.messageCode = messageCode;
    }

    public String getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(String messageContent) {
        this.messageContent = messageContent;
    }
}
