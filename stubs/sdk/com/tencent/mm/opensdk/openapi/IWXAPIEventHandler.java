// Stand-in for the WeChat OpenSDK interface com.tencent.mm.opensdk.openapi.IWXAPIEventHandler.
// A plain stand-in (not the real SDK): receives what IWXAPI.handleIntent rebuilds.
package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {
    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
