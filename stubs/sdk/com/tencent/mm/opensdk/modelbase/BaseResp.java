// Stand-in for the WeChat OpenSDK class com.tencent.mm.opensdk.modelbase.BaseResp.
// A plain stand-in (not the real SDK): WeChat's answer, with its command type and error code
// (0 ok, -2 user cancelled, -4 user denied).
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseResp {
    public int errCode;
    public String errStr;

    /** One of the ConstantsAPI.COMMAND_* values. */
    public abstract int getType();
}
