/*
 * Round-trip tests for message pushing and pulling: OPENAPIPushMsgClient builds an envelope from a
 * PushMsgRequest signed with a fresh key pair, and OPENAPIPullMsgClient, given the same access key
 * and the public key, must turn it back into a PullMsgResponse. The tests expect the HTTP protocol
 * to hide the content under cipherText and the MQ protocol to carry it readable. Tampering, a
 * foreign signer or a cleared sign flag must raise ObeiSDKException.
 */
package com.sylatia.openapi;

import com.alibaba.fastjson.JSONObject;
import com.sylatia.openapi.common.dto.msg.PullMsgResponse;
import com.sylatia.openapi.common.dto.msg.PushMsgRequest;
import com.sylatia.openapi.common.utils.KeyResolver;
import com.sylatia.openapi.common.utils.SignUtils;
import com.sylatia.openapi.exceptions.ObeiSDKException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class MsgClientTest {

    private static final String ACCESS_KEY = "0123456789abcdef";
    /**
     * JUnit Jupiter makes a new instance per test method by default, so each test gets its own key
     * pair.
     */
    private final KeyResolver keys = SignUtils.generateKeyPair();

    private OPENAPIPullMsgClient pullClient() {
        return new OPENAPIPullMsgClient(ACCESS_KEY, keys.getPublicKey());
    }

    private PushMsgRequest request(String protocol) {
        PushMsgRequest request = new PushMsgRequest();
        request.setOrgCode("org-1");
        request.setMessageCode("msg-1");
        // The Chinese text lets indexOf on the envelope show whether the content travels readable.
        request.setMessageContent("{\"order\":\"42\",\"note\":\"你好\"}");
        request.setProtocol(protocol);
        request.setSign(true);
        request.setCustomAccessKey(ACCESS_KEY);
        return request;
    }

    private String push(String protocol) {
        return new OPENAPIPushMsgClient(keys.getPublicKey(), keys.getPrivateKey()).handleRequest(request(protocol));
    }

    @Test
    void pushedMessageIsPulledBack() throws Exception {
        String envelope = push("HTTP");
        assertNotEquals(-1, envelope.indexOf("cipherText"));
        // With HTTP the readable content must not appear anywhere in the envelope.
        assertEquals(-1, envelope.indexOf("你好"));

        PullMsgResponse response = pullClient().handleResponse(envelope);
        assertEquals("org-1", response.getOrgCode());
        assertEquals("msg-1", response.getMessageCode());
        assertEquals("{\"order\":\"42\",\"note\":\"你好\"}", response.getMessageContent());
    }

    @Test
    void changedEnvelopeFailsVerification() {
        JSONObject envelope = JSONObject.parseObject(push("HTTP"));
        // Dropping the first four characters of cipherText must make handleResponse throw rather
        // than return altered content.
        envelope.put("cipherText", envelope.getString("cipherText").substring(4));
        assertThrows(ObeiSDKException.class, () -> pullClient().handleResponse(envelope.toJSONString()));
    }

    @Test
    void forgedOrUnsignedEnvelopeIsRefused() {
        KeyResolver other = SignUtils.generateKeyPair();
        String forged = new OPENAPIPushMsgClient(other.getPublicKey(), other.getPrivateKey()).handleRequest(request("HTTP"));
        assertThrows(ObeiSDKException.class, () -> pullClient().handleResponse(forged));

        JSONObject unsigned = JSONObject.parseObject(push("HTTP"));
        // The envelope itself must not be able to switch verification off: clearing sign while
        // changing orgCode is still refused.
        unsigned.put("sign", false);
        unsigned.put("orgCode", "org-2");
        assertThrows(ObeiSDKException.class, () -> pullClient().handleResponse(unsigned.toJSONString()));
    }

    @Test
    void pushFailsWithABadAccessKeyOrPrivateKey() {
        PushMsgRequest request = request("HTTP");
        // A 5-character custom access key must fail with ObeiSDKException, while an unreadable
        // private key must surface as a RuntimeException whose message is exactly 签名失败.
        request.setCustomAccessKey("short");
        assertThrows(ObeiSDKException.class, () -> new OPENAPIPushMsgClient(keys.getPublicKey(), keys.getPrivateKey()).handleRequest(request));
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> new OPENAPIPushMsgClient(keys.getPublicKey(), "AAAA").handleRequest(request("HTTP")));
        assertEquals("签名失败", e.getMessage());
    }

    @Test
    void otherProtocolCarriesPlainContent() throws Exception {
        String envelope = push("MQ");
        // With MQ the content is readable in the envelope, and pulling still returns it unchanged.
        assertNotEquals(-1, envelope.indexOf("你好"));
        assertEquals("{\"order\":\"42\",\"note\":\"你好\"}", pullClient().handleResponse(envelope).getMessageContent());
    }
}
