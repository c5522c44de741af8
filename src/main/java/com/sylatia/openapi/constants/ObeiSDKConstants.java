/*
 * String constants shared across the SDK: parameter key names, object type markers, HTTP method
 * and protocol names, and result codes.
 */
package com.sylatia.openapi.constants;

public class ObeiSDKConstants {
    public static final String APPID = "appId";
    public static final String SECRETSTR = "secretStr";
    public static final String SIGNVAL = "signVal";
    public static final String TIMESTAMP = "timestamp";
    public static final String REQUESTID = "requestId";
    public static final String OBJECTTYPE = "objectType";
    public static final String TOKEN = "token";
    public static final String OPEN_ID = "openId";
    public static final String STRING_TYPE = "String";
    public static final String FILE_TYPE = "File";
    public static final String GET = "GET";
    public static final String POST = "POST";
    public static final String HTTP = "HTTP";
    public static final String HTTPS = "HTTPS";
    /**
     * Result codes are kept as strings, so compare them with equals rather than as numbers.
     */
    public static final String OPENAPI_300005 = "300005";
    public static final String OPENAPI_0 = "0";
    /**
     * Holds "-1" despite the name; ObeiSDKException uses it as its default code when only a
     * message is given.
     */
    public static final String OPENAPI_1 = "-1";
    public static final String RESOURCE_NAME_COMMON = "common";
}
