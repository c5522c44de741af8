/*
 * Builds SDK business exceptions whose type is always OBEISDK and whose data repeats the message;
 * the code comes from the caller, from an ObeiSDKTYPE entry, or defaults to OPENAPI_1.
 */
package com.sylatia.openapi.exceptions;

import com.sylatia.openapi.constants.ObeiSDKConstants;

public class ObeiSDKException extends BusinessException {
    private final String type = "OBEISDK";
    private final String code = ObeiSDKConstants.OPENAPI_1;

    public ObeiSDKException(String code, String msg) {
        super(msg);
        super.setCode(code);
        super.setType(type);
        super.setData(msg);
    }

    public ObeiSDKException(ObeiSDKTYPE type) {
        super(type.getDesc());
        super.setCode(type.getCode());
        // this.type is the string field, not the enum parameter; field initializers have already
        // run once super returns.
        super.setType(this.type);
        super.setData(type.getDesc());
    }

    public ObeiSDKException(String msg) {
        super(msg);
        super.setCode(this.code);
        super.setType(this.type);
        super.setData(msg);
    }
    /**
     * Same as the enum constructor, but also passes e to the superclass as the cause.
     */
    public ObeiSDKException(ObeiSDKTYPE type, Exception e) {
        super(type.getDesc(),e);
        super.setCode(type.getCode());
        super.setType(this.type);
        super.setData(type.getDesc());
    }


    public enum ObeiSDKTYPE {
        OBEISDK_001("OBEISDK001", "token获取失败");

        private String code;
        private String desc;

        ObeiSDKTYPE(String code, String desc) {
            this.code = code;
            this.desc = desc;
        }

        /**
         * Reverse lookup by description: scans values in declaration order and returns the first
         * match's code, or null if none match, including when desc is null.
         */
        public static String getCode(String desc) {
            for (ObeiSDKTYPE tagEnum : ObeiSDKTYPE.values()) {
                if (tagEnum.getDesc().equals(desc)) {
                    return tagEnum.getCode();
                }
            }
            return null;
        }

        public String getCode() {
            return code;
        }

        public String getDesc() {
            return desc;
        }

    }
}
