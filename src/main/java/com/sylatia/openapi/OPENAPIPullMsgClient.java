/*
 * Unpacks a wrapped message: parses the JSON into a HandleMsgBean, checks its signature, then
 * recovers the content. Verification uses publicKey and decryption uses accessKey, so both must
 * match the sender. The result carries org code, message code and plain content; verification or
 * decryption failures are printed and rethrown to the caller.
 */
package com.sylatia.openapi;

import com.alibaba.fastjson.JSON;
import com.sylatia.openapi.common.dto.msg.HandleMsgBean;
import com.sylatia.openapi.common.dto.msg.PullMsgResponse;
import com.sylatia.openapi.common.utils.CodingUtils;
import com.sylatia.openapi.common.utils.EncryptUtils;
import com.sylatia.openapi.common.utils.SignUtils;
import com.sylatia.openapi.exceptions.ObeiSDKException;

/**
 * 拉取数据处理类
 */
public class OPENAPIPullMsgClient {

    private String endpoint;

    private String appId;

    /**
     * 访问key, 用于解密报文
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

    public OPENAPIPullMsgClient(String accessKey) {
        CodingUtils.assertStringNotNullOrEmpty(accessKey, "accessKey");
        this.accessKey = accessKey;
    }

    public OPENAPIPullMsgClient(String accessKey, String publicKey) {
        this(accessKey);
        CodingUtils.assertStringNotNullOrEmpty(publicKey, "publicKey");
        this.publicKey = publicKey;
    }

    /**
     * 拉取报文处理
     * @param response  服务端返回给客户的包裹格式报文
     * @return
     * @throws Exception
     */
    public PullMsgResponse handleResponse(String response) throws Exception {
        CodingUtils.assertStringNotNullOrEmpty(response, "response");


        PullMsgResponse pullMsgResponse = new PullMsgResponse();
        // A malformed reply makes fastjson throw here, before any checks run.
        HandleMsgBean handleMsgBean = JSON.parseObject(response, HandleMsgBean.class);
        String signVal = handleMsgBean.getSignVal();
        String cipherText = handleMsgBean.getCipherText();
        String messageContent = "";

        Boolean verify = false;
        // 验签
        try {
            // Verification runs when a public key is configured or the message says it was signed;
            // otherwise the signature is ignored.
            if (this.publicKey != null || handleMsgBean.getSign()) {
                verify = SignUtils.verifyObjectMap(handleMsgBean.toMap(), signVal, CodingUtils.trimToEmpty(this.publicKey));
                if (!verify) {
                    throw new ObeiSDKException("验签失败");
                }
            }
        } catch (Exception e) {
            System.out.println("验签失败");
            throw e;
        }

        // 解密
        try {
            // Only the "HTTP" protocol carries encrypted content; for any other protocol the
            // cipher text is already the content.
            if ("HTTP".equals(handleMsgBean.getProtocol())) {
                messageContent = EncryptUtils.aesDecryptToString(handleMsgBean.getCipherText(), this.accessKey);
            } else {
                messageContent = cipherText;
            }
        } catch (Exception e) {
            System.out.println("解密失败");
            throw e;
        }

        // Only these two fields and the content are copied into the result.
        pullMsgResponse.setOrgCode(handleMsgBean.getOrgCode());
        pullMsgResponse.setMessageCode(handleMsgBean.getMessageCode());
        pullMsgResponse.setMessageContent(messageContent);

        return pullMsgResponse;
    }

}
