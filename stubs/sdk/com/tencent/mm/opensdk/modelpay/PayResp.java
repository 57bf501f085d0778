// Stand-in for the WeChat OpenSDK class com.tencent.mm.opensdk.modelpay.PayResp (WeChat Pay).
// A plain stand-in (not the real SDK): the stand-in only ever answers errCode -2 (not paid).
package com.tencent.mm.opensdk.modelpay;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public class PayResp extends BaseResp {
    /** The PayReq's extData, echoed. */
    public String extData;

    @Override
    public int getType() {
        return ConstantsAPI.COMMAND_PAY_BY_WX;
    }
}
