/*
 * Receives WeChat login answers and passes them on to the callback held by MopApplication: an
 * answer with errCode 0 gives the auth code, any other code a failure with an errMsg.
 */
package com.zentabex.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.syvonix.lib.applet.interfaces.ICallback;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.zentabex.MopApplication;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 微信登录回调
 * */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    /**
     * The launch intent goes to MopApplication.handleWxIntent, which either calls onResp here or
     * closes the activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((MopApplication) getApplication()).handleWxIntent(this, getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the latest WeChat intent instead of the one the
        // activity was first started with.
        setIntent(intent);
        ((MopApplication) getApplication()).handleWxIntent(this, intent, this);
    }

    // 登录结果回调
    @Override
    public void onResp(BaseResp resp) {
        // The activity closes first, so it goes away on every path below, including when no
        // callback is waiting.
        finish();
        // takeFtCallback clears the field, so a second answer finds null and is dropped.
        ICallback callback = ((MopApplication) getApplicationContext()).takeFtCallback();
        if (callback == null) return;
        JSONObject object = new JSONObject();
        try {
            // Only a successful SendAuth.Resp carries a code; any other answer fails with errStr,
            // or with the bare errCode when errStr is null, for example "login:fail -2".
            if (resp.errCode == BaseResp.ErrCode.ERR_OK && resp instanceof SendAuth.Resp) {
                object.put("code", ((SendAuth.Resp) resp).code);
                callback.onSuccess(object);
                return;
            }
            object.put("errMsg", "login:fail " + (resp.errStr == null ? resp.errCode : resp.errStr));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The failure is still sent when put throws, in which case the object may be empty.
        callback.onFail(object);
    }

    @Override
    public void onReq(BaseReq req) {

    }
}
