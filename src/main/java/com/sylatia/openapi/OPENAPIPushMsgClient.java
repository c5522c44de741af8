/*
 * Builds the wrapped JSON that OPENAPIPullMsgClient unpacks. Content is encrypted only for the
 * "HTTP" protocol, with the request's own access key, and the bean is signed with privateKey when
 * the request asks for it. The configured public key is put into the bean before signing, so it is
 * covered by the signature.
 */
package com.sylatia.openapi;

import com.alibaba.fastjson.JSON;
import com.sylatia.openapi.common.dto.msg.HandleMsgBean;
import com.sylatia.openapi.common.dto.msg.PushMsgRequest;
import com.sylatia.openapi.common.utils.CodingUtils;
import com.sylatia.openapi.common.utils.EncryptUtils;
import com.sylatia.openapi.common.utils.SignUtils;
import com.sylatia.openapi.exceptions.ObeiSDKException;

/**
 * 推送数据处理类
 */
public class OPENAPIPushMsgClient {

    private String endpoint;

    private String appId;

    /**
     * 访问key
     */
    private String accessKey;

    /**
     * 公钥, 用于进行验签
     * 检验双方数据的一致性
     */
    private String publicKey;

    /**
     * 私钥, 用于进行请求入参签名
     * 验证请求的合法性
     */
    private String privateKey;


    public OPENAPIPushMsgClient(String publicKey, String privateKey) {
        CodingUtils.assertStringNotNullOrEmpty(publicKey, "publicKey");
        CodingUtils.assertStringNotNullOrEmpty(privateKey, "privateKey");
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    /**
     * 数据推送处理
     *
     * @param pushMsgRequest
     * @return 返回给第三方的包裹格式json
     */
    public String handleRequest(PushMsgRequest pushMsgRequest) {
        CodingUtils.assertParameterNotNull(pushMsgRequest, "pushMsgRequest");
        CodingUtils.assertStringNotNullOrEmpty(pushMsgRequest.getOrgCode(), "pushMsgRequest.getOrgCode()");
        CodingUtils.assertStringNotNullOrEmpty(pushMsgRequest.getMessageCode(), "pushMsgRequest.getMessageCode()");
        CodingUtils.assertStringNotNullOrEmpty(pushMsgRequest.getMessageContent(), "pushMsgRequest.getMessageContent()");
        HandleMsgBean handleMsgBean = new HandleMsgBean();

        String signVal = "";
        String cipherText = "";
        // 将请求值加密，返回字符串
        try {
            // The key comes from the request rather than this client, so each recipient can have
            // its own key; the pull side must decrypt with the same key.
            if ("HTTP".equals(pushMsgRequest.getProtocol())) {
                cipherText = EncryptUtils.aesEncryptToString(pushMsgRequest.getMessageContent(), pushMsgRequest.getCustomAccessKey());
            } else {
                cipherText = pushMsgRequest.getMessageContent();
            }
        } catch (Exception e) {
            System.out.println("加密失败");
            // Encryption errors are rewrapped with only their message, dropping the original
            // exception type.
            throw new ObeiSDKException(e.getMessage());
        }
        handleMsgBean.setOrgCode(pushMsgRequest.getOrgCode());
        handleMsgBean.setMessageCode(pushMsgRequest.getMessageCode());
        handleMsgBean.setProtocol(pushMsgRequest.getProtocol());
        handleMsgBean.setSign(pushMsgRequest.getSign());
        handleMsgBean.setCipherText(cipherText);
        handleMsgBean.setObeiPublicKey(this.publicKey);
        // 签名，返回字符串
        if (pushMsgRequest.getSign()) {
            signVal = SignUtils.signObjectMap(handleMsgBean.toMap(), this.privateKey);
        }
        handleMsgBean.setSignVal(signVal);

        // The bean is serialized with its sign flag and protocol so the receiver knows whether to
        // verify and decrypt.
        return JSON.toJSONString(handleMsgBean);

    }

}
