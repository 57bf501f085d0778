// Stand-in for the WeChat OpenSDK class com.tencent.mm.opensdk.modelbase.BaseReq.
// A plain stand-in (not the real SDK): a request sent to WeChat, known by its command type.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
    /** One of the ConstantsAPI.COMMAND_* values. */
    public abstract int getType();
}
