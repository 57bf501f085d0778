// Stand-in for the IWXAPI object of the WeChat OpenSDK (com.tencent.mm.opensdk.openapi).
// A plain stand-in (not the real SDK), package-private, that answers as the WeChat app would:
// - sendReq(SendAuth.Req) starts <package>.wxapi.WXEntryActivity (explicit Intent,
//   FLAG_ACTIVITY_NEW_TASK) whose handleIntent gives a SendAuth.Resp with errCode 0, the state
//   echoed and code "wxcode-<openid>-<nonce>": openid is stable per app install (kept in the
//   app's SharedPreferences "stub_wechat", key "openid"), nonce is random.
// - sendReq(PayReq) starts <package>.wxapi.WXPayEntryActivity whose handleIntent gives a PayResp
//   with errCode -2 (not paid) and the PayReq's extData echoed. Nothing ever reports paid.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import java.security.SecureRandom;

final class StandInWXAPI implements IWXAPI {
    /** The API level the stand-in WeChat app reports. */
    static final int SUPPORT_API = 0x28000000;

    static final String PREFS = "stub_wechat";
    static final String PREF_OPENID = "openid";

    private static final String EXTRA_TYPE = "stand_in_wx.type";
    private static final String EXTRA_ERR_CODE = "stand_in_wx.err_code";
    private static final String EXTRA_ERR_STR = "stand_in_wx.err_str";
    private static final String EXTRA_CODE = "stand_in_wx.code";
    private static final String EXTRA_STATE = "stand_in_wx.state";
    private static final String EXTRA_EXT_DATA = "stand_in_wx.ext_data";

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Object OPENID_LOCK = new Object();

    private final Context context;
    private String registeredAppId;

    StandInWXAPI(Context context, String appId) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
        this.registeredAppId = null;
    }

    @Override
    public boolean registerApp(String appId) {
        if (TextUtils.isEmpty(appId)) {
            return false;
        }
        registeredAppId = appId;
        return true;
    }

    @Override
    public void unregisterApp() {
        registeredAppId = null;
    }

    @Override
    public boolean isWXAppInstalled() {
        return true;
    }

    @Override
    public int getWXAppSupportAPI() {
        return SUPPORT_API;
    }

    @Override
    public boolean sendReq(BaseReq req) {
        Intent answer;
        if (req instanceof SendAuth.Req) {
            SendAuth.Req auth = (SendAuth.Req) req;
            if (TextUtils.isEmpty(auth.scope)) {
                return false;
            }
            answer = entryIntent("WXEntryActivity", ConstantsAPI.COMMAND_SENDAUTH, 0);
            answer.putExtra(EXTRA_CODE, "wxcode-" + openId() + "-" + hex(8));
            answer.putExtra(EXTRA_STATE, auth.state);
        } else if (req instanceof PayReq) {
            PayReq pay = (PayReq) req;
            if (TextUtils.isEmpty(pay.appId) || TextUtils.isEmpty(pay.partnerId)
                    || TextUtils.isEmpty(pay.prepayId) || TextUtils.isEmpty(pay.packageValue)
                    || TextUtils.isEmpty(pay.nonceStr) || TextUtils.isEmpty(pay.timeStamp)
                    || TextUtils.isEmpty(pay.sign)) {
                return false;
            }
            // The stand-in never takes money: the answer is always "user cancelled, not paid".
            answer = entryIntent("WXPayEntryActivity", ConstantsAPI.COMMAND_PAY_BY_WX, -2);
            answer.putExtra(EXTRA_EXT_DATA, pay.extData);
        } else {
            return false;
        }
        // WeChat can only answer an app that has the entry activity.
        if (context.getPackageManager().resolveActivity(answer, 0) == null) {
            return false;
        }
        final Intent intent = answer;
        Runnable start = () -> context.startActivity(intent);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                start.run();
            } catch (RuntimeException e) {
                return false;
            }
        } else {
            new Handler(Looper.getMainLooper()).post(start);
        }
        return true;
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        if (intent == null || handler == null || !intent.hasExtra(EXTRA_TYPE)) {
            return false;
        }
        BaseResp resp;
        switch (intent.getIntExtra(EXTRA_TYPE, 0)) {
            case ConstantsAPI.COMMAND_SENDAUTH: {
                SendAuth.Resp auth = new SendAuth.Resp();
                auth.code = intent.getStringExtra(EXTRA_CODE);
                auth.state = intent.getStringExtra(EXTRA_STATE);
                resp = auth;
                break;
            }
            case ConstantsAPI.COMMAND_PAY_BY_WX: {
                PayResp pay = new PayResp();
                pay.extData = intent.getStringExtra(EXTRA_EXT_DATA);
                resp = pay;
                break;
            }
            default:
                return false;
        }
        resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, -1);
        resp.errStr = intent.getStringExtra(EXTRA_ERR_STR);
        handler.onResp(resp);
        return true;
    }

    private Intent entryIntent(String activity, int type, int errCode) {
        String pkg = context.getPackageName();
        Intent intent = new Intent();
        intent.setClassName(pkg, pkg + ".wxapi." + activity);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_TYPE, type);
        intent.putExtra(EXTRA_ERR_CODE, errCode);
        return intent;
    }

    /** The stand-in user's openid for this app install: "o" followed by 32 hex digits. */
    private String openId() {
        synchronized (OPENID_LOCK) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String id = prefs.getString(PREF_OPENID, null);
            if (TextUtils.isEmpty(id)) {
                id = "o" + hex(16);
                prefs.edit().putString(PREF_OPENID, id).commit();
            }
            return id;
        }
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder(bytes * 2);
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }
}
