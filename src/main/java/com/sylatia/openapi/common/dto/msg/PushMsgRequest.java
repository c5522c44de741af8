/*
 * Serializable request carrying an organisation code, message code, message content, protocol,
 * sign flag and custom access key, exposed only through plain getters and setters.
 */
package com.sylatia.openapi.common.dto.msg;

import java.io.Serializable;

public class PushMsgRequest implements Serializable {

    private String orgCode;
    private String messageCode;
    private String messageContent;
    /**
     * Starts as HTTP and isSign starts as FALSE; a setter given null replaces these defaults, so
     * code reading them must handle null.
     */
    private String protocol="HTTP";
    private Boolean isSign= Boolean.FALSE;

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

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public Boolean getSign() {
        return isSign;
    }

    public void setSign(Boolean sign) {
        isSign = sign;
    }

    /**
     * Declared after the methods but an ordinary field like the others; it starts null.
     */
    private String customAccessKey;

    public String getCustomAccessKey() {
        return customAccessKey;
    }

    public void setCustomAccessKey(String customAccessKey) {
        this.customAccessKey = customAccessKey;
    }
}
