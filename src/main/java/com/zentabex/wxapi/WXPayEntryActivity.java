/*
 * Receives WeChat pay results and passes them on to a callback held by MopApplication. Both a
 * first launch and a re-delivered intent go to the application's handleWxIntent, with this
 * activity as the event handler. onResp then closes the activity, takes the pending callback and
 * reports success, a cancel, or a plain failure.
 */
package com.zentabex.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.syvonix.lib.applet.interfaces.ICallback;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.zentabex.MopApplication;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 微信支付回调
 * */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MopApplication mopApplication = ((MopApplication) getApplication());
        mopApplication.handleWxIntent(this, getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest intent, since onNewIntent does not
        // replace it by itself.
        setIntent(intent);
        MopApplication mopApplication = ((MopApplication) getApplication());
        mopApplication.handleWxIntent(this, intent, this);
    }

    // 支付结果回调
    @Override
    public void onResp(BaseResp resp) {
        Log.d("finclip:", String.valueOf(resp.errCode));
        // finish only marks the activity to close, so the callback below still runs.
        finish();
        // The cast assumes the application context is MopApplication. If no callback is pending,
        // nothing is reported.
        ICallback callback = ((MopApplication) getApplicationContext()).takeFtCallback();
        if (callback == null) return;
        JSONObject object = new JSONObject();
        try {
            // ERR_OK sends {"code":"1"} to onSuccess and returns. ERR_USER_CANCEL adds a cancel
            // errMsg. Any other code, or a JSON error, reaches onFail with whatever the object
            // holds, possibly nothing.
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                object.put("code", "1");
                callback.onSuccess(object);
                return;
            } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                object.put("errMsg", "requestPayment:fail cancel");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callback.onFail(object);
    }

    @Override
    public void onReq(BaseReq req) {

    }
}
