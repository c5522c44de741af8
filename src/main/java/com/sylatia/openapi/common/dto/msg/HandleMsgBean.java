/*
 * Serializable carrier for a message being handled, holding organisation and message codes,
 * protocol, a sign flag with its signature value, cipher text and a public key; toMap flattens it
 * into a string-keyed map.
 */
package com.sylatia.openapi.common.dto.msg;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class HandleMsgBean implements Serializable {

    private String orgCode;
    private String messageCode;
    /**
     * Defaults to HTTP until setProtocol replaces it, and setProtocol also accepts null.
     */
    private String protocol="HTTP";
    /**
     * The accessors are getSign/setSign, so bean tools see a property named sign, while toMap uses
     * the key isSign.
     */
    private Boolean isSign= Boolean.FALSE;
    private String signVal;
    private String cipherText;
    String obeiPublicKey;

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

    public String getSignVal() {
        return signVal;
    }

    public void setSignVal(String signVal) {
        this.signVal = signVal;
    }

    public String getCipherText() {
        return cipherText;
    }

    public void setCipherText(String cipherText) {
        this.cipherText = cipherText;
    }


    public String getObeiPublicKey() {
        return obeiPublicKey;
    }

    public void setObeiPublicKey(String obeiPublicKey) {
        this.obeiPublicKey = obeiPublicKey;
    }
    
    /**
     * Builds a new HashMap on each call with six entries, one per field except signVal; unset
     * fields still appear as keys with null values.
     */
    public Map<String,Object> toMap(){
    	Map<String,Object> map = new HashMap<String,Object>();
		map.put("orgCode", orgCode);
		map.put("messageCode", messageCode);
		map.put("protocol", protocol);
		map.put("isSign", isSign);
		map.put("cipherText", cipherText);
		map.put("obeiPublicKey", obeiPublicKey);
		return map;
    }
}
