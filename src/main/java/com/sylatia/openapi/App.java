/*
 * Builds a client from the first four arguments, posts the remaining key=value pairs as a map to
 * the path in the fifth, and prints the reply.
 */
package com.sylatia.openapi;

import java.util.HashMap;
import java.util.Map;

public class App {

    /**
     * 示例: App endpoint appId accessKey privateKey apiPath [key=value ...]
     * 以POST调用apiPath, key=value作为Map入参, 打印返回值
     */
    public static void main(String[] args) {
        OPENAPIClient client = new OPENAPIClient(args[0], args[1], args[2], args[3]);
        Map<String, Object> params = new HashMap<>();
        for (int i = 5; i < args.length; i++) {
            // A limit of 2 splits on the first '=' only, so "a=b=c" gives key "a" and value "b=c";
            // each pair must contain '='.
            String[] pair = args[i].split("=", 2);
            params.put(pair[0], pair[1]);
        }
        System.out.println(client.sendPostRequest(args[4], params));
    }
}
