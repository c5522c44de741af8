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
    private final KeyResolver keys = SignUtils.generateKeyPair();

    private String push(String protocol) {
        PushMsgRequest request = new PushMsgRequest();
        request.setOrgCode("org-1");
        request.setMessageCode("msg-1");
        request.setMessageContent("{\"order\":\"42\",\"note\":\"你好\"}");
        request.setProtocol(protocol);
        request.setSign(true);
        request.setCustomAccessKey(ACCESS_KEY);
        return new OPENAPIPushMsgClient(keys.getPublicKey(), keys.getPrivateKey()).handleRequest(request);
    }

    @Test
    void pushedMessageIsPulledBack() throws Exception {
        String envelope = push("HTTP");
        assertNotEquals(-1, envelope.indexOf("cipherText"));
        assertEquals(-1, envelope.indexOf("你好"));

        PullMsgResponse response = new OPENAPIPullMsgClient(ACCESS_KEY).handleResponse(envelope);
        assertEquals("org-1", response.getOrgCode());
        assertEquals("msg-1", response.getMessageCode());
        assertEquals("{\"order\":\"42\",\"note\":\"你好\"}", response.getMessageContent());
    }

    @Test
    void changedEnvelopeFailsVerification() {
        JSONObject envelope = JSONObject.parseObject(push("HTTP"));
        envelope.put("cipherText", envelope.getString("cipherText").substring(4));
        assertThrows(ObeiSDKException.class, () -> new OPENAPIPullMsgClient(ACCESS_KEY).handleResponse(envelope.toJSONString()));
    }

    @Test
    void otherProtocolCarriesPlainContent() throws Exception {
        String envelope = push("MQ");
        assertNotEquals(-1, envelope.indexOf("你好"));
        assertEquals("{\"order\":\"42\",\"note\":\"你好\"}", new OPENAPIPullMsgClient(ACCESS_KEY).handleResponse(envelope).getMessageContent());
    }
}
