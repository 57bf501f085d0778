// Stand-in for the WeChat OpenSDK class com.tencent.mm.opensdk.openapi.WXAPIFactory.
// A plain stand-in (not the real SDK): the returned IWXAPI answers as the WeChat app would
// (see StandInWXAPI): login succeeds with a stand-in code, payment is always answered unpaid.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;

public final class WXAPIFactory {
    private WXAPIFactory() {}

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new StandInWXAPI(context, appId);
    }
}
