// Stand-in for the WeChat OpenSDK class com.tencent.mm.opensdk.modelpay.PayReq (WeChat Pay).
// A plain stand-in (not the real SDK): the payment request fields the app fills.
package com.tencent.mm.opensdk.modelpay;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;

public class PayReq extends BaseReq {
    public String appId;
    public String partnerId;
    public String prepayId;
    public String packageValue;
    public String nonceStr;
    public String timeStamp;
    public String sign;
    /** Echoed back in PayResp.extData. */
    public String extData;

    @Override
    public int getType() {
        return ConstantsAPI.COMMAND_PAY_BY_WX;
    }
}
