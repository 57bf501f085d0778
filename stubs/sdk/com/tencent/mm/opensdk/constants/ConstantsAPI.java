// Stand-in for the WeChat OpenSDK class com.tencent.mm.opensdk.constants.ConstantsAPI.
// A plain stand-in (not the real SDK): only the command types the app compares against.
package com.tencent.mm.opensdk.constants;

public final class ConstantsAPI {
    /** Type of SendAuth requests and responses (WeChat login). */
    public static final int COMMAND_SENDAUTH = 1;
    /** Type of PayReq requests and PayResp responses (WeChat Pay). */
    public static final int COMMAND_PAY_BY_WX = 5;

    private ConstantsAPI() {}
}
