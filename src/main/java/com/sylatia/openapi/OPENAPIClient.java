/*
 * Signs and sends requests to a remote API, adding app id, timestamp, signature, request id and
 * token as headers. A call goes from sendRequest or sendPostRequestForFile through setHeaders,
 * which gets the signature from getSignVal and the token from getToken. The token is fetched from
 * the token path only when none is held, and is fetched again when a reply carries the
 * token-refresh code. Settings are mutable fields shared by every call on an instance, and the
 * proxy is a static field of HttpClientUtils shared by all instances. Failures inside the request
 * try blocks come back as a JSON result string, not as exceptions.
 */
package com.sylatia.openapi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.common.io.Closeables;
import com.sylatia.openapi.common.dto.ResultDTO;
import com.sylatia.openapi.common.utils.CodingUtils;
import com.sylatia.openapi.common.utils.EncryptUtils;
import com.sylatia.openapi.common.utils.HttpClientUtils;
import com.sylatia.openapi.common.utils.JsonUtils;
import com.sylatia.openapi.common.utils.KeyGenUtils;
import com.sylatia.openapi.common.utils.SignUtils;
import com.sylatia.openapi.constants.ObeiSDKConstants;
import com.sylatia.openapi.exceptions.ObeiSDKException;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHost;
import org.jetbrains.annotations.NotNull;

/**
 * opapi客户端入口类
 */
public class OPENAPIClient {

    /**
     * Every request and token URL is this value with the path appended, so it should not end in a
     * slash when paths begin with one.
     */
    private String endpoint = "https://openapi.sylatia.com.cn/obei-openapi";
    private String appId;
    private String accessKey;
    /**
     * 私钥, 用于进行请求入参签名
     */
    private String privateKey;
    private String publicKey;

    /**
     * 动态token
     */
    private String token;
    /**
     * token获取请求路径
     */
    private String tokenUrl = "/ecology-operation/n/token/gen";
    /**
     * 伪装的openId
     */
    private String openId;

    /**
     * Built by the private constructor, so only endpoint and tokenUrl have values; appId,
     * accessKey and privateKey must be set through the setters before sending, or the privateKey
     * assertion in the send methods fails.
     */
    private static final OPENAPIClient client = new OPENAPIClient();

    private OPENAPIClient() {
    }

    /**
     * No private key is set here, so setPrivateKey must be called before any send method.
     */
    public OPENAPIClient(String appId, String accessKey) {
        this("https://openapi.sylatia.com.cn/obei-openapi", appId, accessKey);
    }

    public OPENAPIClient(String endpoint, String appId, String accessKey) {
        CodingUtils.assertStringNotNullOrEmpty(endpoint, "endpoint");
        CodingUtils.assertStringNotNullOrEmpty(appId, "appId");
        CodingUtils.assertStringNotNullOrEmpty(accessKey, "accessKey");

        this.endpoint = endpoint;
        this.appId = appId;
        this.accessKey = accessKey;
    }

    public OPENAPIClient(String endpoint, String appId, String accessKey, String privateKey) {
        this(endpoint, appId, accessKey);
        CodingUtils.assertStringNotNullOrEmpty(privateKey, "privateKey");
        this.privateKey = privateKey;
    }

    /**
     * Same checks as the four-argument form, but tokenUrl replaces the default token path used by
     * getTokenFromServer.
     */
    public OPENAPIClient(String endpoint, String tokenUrl, String appId, String accessKey, String privateKey) {
        this(endpoint, appId, accessKey);

        this.tokenUrl = tokenUrl;

        CodingUtils.assertStringNotNullOrEmpty(privateKey, "privateKey");
        this.privateKey = privateKey;
    }

    public static OPENAPIClient getInstance() {
        return client;
    }

    /**
     * False gives a fresh unconfigured instance, so its settings are not shared with the
     * singleton's other users.
     */
    public static OPENAPIClient getInstance(boolean isSingleton) {
        return isSingleton ? client : new OPENAPIClient();
    }

    /**
     * Every setter returns this so configuration can be chained; the setters do no validation.
     */
    public OPENAPIClient setEndpoint(String endpoint) {
        this.endpoint = endpoint;
        return this;
    }

    public OPENAPIClient setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public OPENAPIClient setAccessKey(String accessKey) {
        this.accessKey = accessKey;
        return this;
    }

    public OPENAPIClient setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
        return this;
    }

    public OPENAPIClient setPublicKey(String publicKey) {
        this.publicKey = publicKey;
        return this;
    }

    /**
     * A token set here is used as is; it is replaced only when a reply carries the token-refresh
     * code.
     */
    public OPENAPIClient setToken(String token) {
        this.token = token;
        return this;
    }
    public OPENAPIClient setTokenUrl(String tokenUrl) {
        this.tokenUrl = tokenUrl;
        return this;
    }


    public OPENAPIClient setOpenId(String openId) {
        this.openId = openId;
        return this;
    }

    /**
     * 设置代理
     *
     * @param hostname 代理主机地址
     * @param port 代理主机端口号
     * @return
     */
    public OPENAPIClient setProxy(String hostname, int port) {
        CodingUtils.assertStringNotNullOrEmpty(hostname, "hostname");
        // The proxy is static and shared by all clients; once one is set, later calls keep the
        // first host until cleanProxy clears it.
        if (HttpClientUtils.proxy == null) {
            HttpClientUtils.proxy = new HttpHost(hostname, port);
        }
        return this;
    }

    /**
     * 取消代理设置
     * @return
     */
    public OPENAPIClient cleanProxy() {
        HttpClientUtils.proxy = null;
        return this;
    }

    /**
     * Fetches lazily: a null or empty token triggers one server call, which also stores the result
     * in the field.
     */
    public String getToken() {
        if (CodingUtils.isNullOrEmpty(token)) {
            getTokenFromServer();
        }
        return token;
    }

    /**
     * Exceptions of this type are thrown without a throws clause in getToken, so the class is
     * unchecked; any failure here escapes to the caller of getToken.
     */
    private String getTokenFromServer() throws ObeiSDKException {
        String token = "";
        try {
            Long timestamp = System.currentTimeMillis();
            String url = this.endpoint + this.tokenUrl;
            // 2.生成密文
            String secretStr = EncryptUtils.desEncryptToString(appId + timestamp, accessKey);
            // 3.构建入参
            Map<String, Object> params = new HashMap<>();
            params.put("appId", appId);
            params.put("secretStr", secretStr);
            params.put("timestamp", timestamp);
            System.out.println("获取token入参：***");
            String response = HttpClientUtils.httpPostJson(url, JSON.toJSONString(params));

            // Null or blank replies trim to an empty string and parse to null, which is reported
            // as an abnormal token reply.
            JSONObject jsonObject = JSONObject.parseObject(CodingUtils.trimToEmpty(response));
            if (jsonObject == null) {
                System.out.println("token返回值异常：" + response);
                throw new ObeiSDKException("token返回值异常");
            }

            // Any code other than the success constant becomes an exception carrying the server's
            // code and message.
            if (!ObeiSDKConstants.OPENAPI_0.equals(jsonObject.getString("code"))) {
                throw new ObeiSDKException(jsonObject.getString("code"), jsonObject.getString("message"));
            }

            System.out.println("token返回值code=" + jsonObject.getString("code"));
            token = jsonObject.getString("data");
        } catch (UnsupportedEncodingException e) {
            System.out.println("获取token失败！");
            throw new ObeiSDKException(e.getMessage());
        } catch (InvalidKeySpecException e) {
            System.out.println("加密密文失败！");
            throw new ObeiSDKException(e.getMessage());
        } catch (ObeiSDKException e) {
            throw e;
        } catch (Exception e) {
            throw new ObeiSDKException(e.getMessage());
        }

        // The field is only updated after a successful reply, so a failed fetch keeps the previous
        // token.
        this.token = token;
        return token;
    }

    /**
     * 调用opapi
     * @param url       请求地址
     * @param requestParam  请求参数
     * @return
     */
    public String sendRequest(String url, Object requestParam) {
        // Same as sendPostRequest.
        return this.sendRequest(url, "POST", requestParam);
    }

    /**
     * get请求
     * @param url       请求地址
     * @param requestParam  请求参数
     * @return
     */
    public String sendGetRequest(String url, Object requestParam) {
        return sendRequest(url, "GET", requestParam);
    }

    /**
     * post请求
     * @param url       请求地址
     * @param requestParam  请求参数
     * @return
     */
    public String sendPostRequest(String url, Object requestParam) {
        return sendRequest(url, "POST", requestParam);
    }


    /**
     * Supported parameter types are String, List and Map; each is copied or serialized, signed,
     * and sent with GET or POST, and a token-refresh reply causes one resend.
     */
    public String sendRequest(String url, String requestMethod, Object requestParam) {
        // These assertions run before the try, so what they raise is not turned into a result
        // string.
        CodingUtils.assertStringNotNullOrEmpty(this.privateKey, "privateKey");
        CodingUtils.assertStringNotNullOrEmpty(url, "url");
        CodingUtils.assertStringNotNullOrEmpty(requestMethod, "requestMethod");
        // 如果请求入参为空，则补上占位参数
        requestParam = requestParam == null ? new HashMap<String, Object>() {{
            put("obeisdkopenapi", "obeisdkopenapi");
        }} : requestParam;
        String requestUrl = this.endpoint + url;
        String param = "";
        ResultDTO<String> result = new ResultDTO<>();
        Map<String, Object> headers = new HashMap<>();
        // One timestamp is used in the map, the headers and the signature, and again for the
        // resend.
        Long timestamp = System.currentTimeMillis();
        String response = "";
        try {
            if (requestParam instanceof String) {
                // A String is sent unchanged as the body; the header tells the server it is not
                // JSON of a map or list.
                headers.put("objectType", "String");
                param = (String) requestParam;
            } else if (requestParam instanceof List) {
                // Copied so the placeholder never touches the caller's list; an empty list becomes
                // ["obeisdkopenapi"].
                requestParam = new ArrayList<Object>((List) requestParam);
                if (((List)requestParam).isEmpty()) {
                    ((List)requestParam).add("obeisdkopenapi");
                }
                param = JSON.toJSONString(requestParam, SerializerFeature.WriteMapNullValue);
            } else if (requestParam instanceof Map) {
                // Copied so the caller's map is not changed, keeping insertion order; e.g. an
                // empty map becomes {"obeisdkopenapi":"obeisdkopenapi","timestamp":t}, and that
                // map is what gets signed.
                requestParam = new LinkedHashMap<String, Object>((Map) requestParam);
                if (((Map)requestParam).isEmpty()) {
                    ((Map)requestParam).put("obeisdkopenapi", "obeisdkopenapi");
                }
                ((Map)requestParam).put("timestamp", timestamp);
                // Null-valued entries are written as null instead of being dropped.
                param = JSON.toJSONString(requestParam, SerializerFeature.WriteMapNullValue);
            } else {
                // Any other type returns an error result without contacting the server.
                result.setSuccess(false);
                result.setCode(ObeiSDKConstants.OPENAPI_1);
                result.setMessage("接口入参类型只支持: [String, List<Object>, Map<String, Object>]");
                response = JSON.toJSONString(result);
                return response;
            }

            // Must follow the copying above so the signature covers the timestamped copy that is
            // sent.
            setHeaders(requestParam, headers, timestamp);

            if ("GET".equals(requestMethod)) {
                // GET casts the parameter to Map, so only Map parameters can be sent this way; the
                // cast fails for String or List and the catch below reports it.
                response = HttpClientUtils.httpGetRequest(requestUrl, headers, (Map<String, Object>) requestParam);
            } else {
                response = HttpClientUtils.httpPostJson(requestUrl, param, headers);
            }

            // A reply that does not parse as JSON is turned into an exception and reported through
            // the catch blocks.
            Object responseObject = JsonUtils.parseJson(CodingUtils.trimToEmpty(response));
            if (responseObject == null) {
                throw new ObeiSDKException("返参不是标准格式:" + response);
            }

            if (responseObject instanceof JSONObject) {
                JSONObject responseJsonObject = (JSONObject) responseObject;
                // On the token-refresh code a new token is fetched and the request is sent once
                // more; the second reply is returned without further checks.
                if (ObeiSDKConstants.OPENAPI_300005.equals(responseJsonObject.getString("code"))) {
                    this.getTokenFromServer();
                    // Rewrites the same headers map: new request id, signature and token, same
                    // timestamp.
                    setHeaders(requestParam, headers, timestamp);
                    if ("GET".equals(requestMethod)) {
                        response = HttpClientUtils.httpGetRequest(requestUrl, headers, (Map<String, Object>) requestParam);
                    } else {
                        response = HttpClientUtils.httpPostJson(requestUrl, param, headers);
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            result.setSuccess(false);
            result.setCode(ObeiSDKConstants.OPENAPI_1);
            result.setMessage(e.getMessage());
            response = JSON.toJSONString(result);
        } catch (URISyntaxException e) {
            result.setSuccess(false);
            result.setCode(ObeiSDKConstants.OPENAPI_1);
            result.setMessage(e.getMessage());
            response = JSON.toJSONString(result);
        } catch (ObeiSDKException e) {
            result.setSuccess(false);
            result.setCode(e.getCode());
            result.setMessage(e.getMessage());
            response = JSON.toJSONString(result);
        } catch (Exception e) {
            result.setSuccess(false);
            result.setCode(ObeiSDKConstants.OPENAPI_1);
            result.setMessage(e.getLocalizedMessage());
            response = JSON.toJSONString(result);
        }
        return response;
    }

    /**
     * post请求
     * @param url       请求地址
     * @param files数组  请求参数
     * @return
     */
    public String sendPostRequestForFile(String url, File[] files) {
        // Opens each file, delegates to the stream variant with file names, and closes every
        // stream opened here whatever the outcome.
        CodingUtils.assertStringNotNullOrEmpty(this.privateKey, "privateKey");
        CodingUtils.assertStringNotNullOrEmpty(url, "url");
        CodingUtils.assertParameterNotNull(files, "files");
        ResultDTO<String> result = new ResultDTO<>();
        String response = "";
        // Allocated before the try so finally can close them; slots not yet opened stay null,
        // which closeQuietly ignores.
        InputStream[] inputStreams = new InputStream[files.length];
        try {
            String[] fileNames = new String[files.length];
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                inputStreams[i] = new FileInputStream(file);
                fileNames[i] = file.getName();
            }

            response = sendPostRequestForFile(url, inputStreams, fileNames);
        } catch (Exception e) {
            result.setSuccess(false);
            result.setCode(ObeiSDKConstants.OPENAPI_1);
            result.setMessage(e.getMessage());
            response = JSON.toJSONString(result);
        } finally {
            for (InputStream inputStream : inputStreams) {
                Closeables.closeQuietly(inputStream);
            }
        }
        return response;
    }

    /**
     * post请求
     * @param url       请求地址
     * @param inputStreams数组  请求参数
     * @return
     */
    public String sendPostRequestForFile(String url, InputStream[] inputStreams) {
        CodingUtils.assertStringNotNullOrEmpty(this.privateKey, "privateKey");
        CodingUtils.assertStringNotNullOrEmpty(url, "url");
        CodingUtils.assertParameterNotNull(inputStreams, "inputStreams");
        // Null file names skip the length check in the three-argument variant.
        return sendPostRequestForFile(url, inputStreams, null);
    }

    /**
     * post请求
     * @param url       请求地址
     * @param inputStreams数组  请求参数
     * @param fileNames 文件名
     * @return
     */
    public String sendPostRequestForFile(String url, InputStream[] inputStreams, String[] fileNames) {
        CodingUtils.assertStringNotNullOrEmpty(this.privateKey, "privateKey");
        CodingUtils.assertStringNotNullOrEmpty(url, "url");
        CodingUtils.assertParameterNotNull(inputStreams, "inputStreams");

        String requestUrl = this.endpoint + url;
        ResultDTO<String> result = new ResultDTO<>();
        Map<String, Object> headers = new HashMap<>();
        Long timestamp = System.currentTimeMillis();
        String response = "";
        try {
            // Mismatched lengths return an error before any headers are built or data is sent.
            if (null != fileNames && inputStreams.length != fileNames.length) {
                result.setSuccess(false);
                result.setCode(ObeiSDKConstants.OPENAPI_1);
                result.setMessage("inputStreams与fileNames长度不一致");
                response = JSON.toJSONString(result);
                return response;
            }

            headers.put("objectType", "File");
            // The stream array matches no branch in getSignVal, so file uploads carry an empty
            // signVal header.
            setHeaders(inputStreams, headers, timestamp);
            // 文件以Post请求上传
            response = HttpClientUtils.postData(requestUrl, inputStreams, fileNames, headers);
        } catch (Exception e) {
            result.setSuccess(false);
            result.setCode(ObeiSDKConstants.OPENAPI_1);
            result.setMessage(e.getMessage());
            response = JSON.toJSONString(result);
        }
        return response;
    }

    /**
     * Calls getToken, so the first request on a client may make a token call first; a token
     * failure escapes to the caller's catch block.
     */
    private void setHeaders(Object requestParam, Map<String, Object> headers, Long timestamp) {
        headers.put("appId", appId);
        headers.put("timestamp", timestamp);

        String signVal = getSignVal(requestParam, timestamp);
        headers.put("signVal", signVal);

        headers.put("requestId", KeyGenUtils.newUuid());
        headers.put("token", this.getToken());
        if (!CodingUtils.isNullOrEmpty(this.openId)) {
            headers.put("openId", this.openId);
        }
    }

    /**
     * Strings are signed as is, lists with the timestamp, maps through signObjectMap; any other
     * type gives an empty signature, never null.
     */
    @NotNull
    private String getSignVal(Object requestParam, Long timestamp) {
        String signVal = "";
        if (requestParam instanceof String) {
            signVal = SignUtils.sign((String)requestParam, this.privateKey);
        } else if (requestParam instanceof List) {
            signVal = SignUtils.signList(timestamp, (List<Object>)requestParam, this.privateKey);
        } else if (requestParam instanceof Map) {
            signVal = SignUtils.signObjectMap((Map<String, Object>)requestParam, this.privateKey);
        }

        signVal = signVal == null ? "" : signVal;
        // Removes line breaks the signer may insert, since the value goes into a single header
        // line.
        signVal = signVal.replaceAll("\r", "").replaceAll("\n","");
        return signVal;
    }

}
