/*
 * The app's Application: creates the WeChat API object once and registers the app's CustomApi with
 * the applet host, so mini-program calls reach it. A call whose answer comes back later, through a
 * WeChat entry activity or an activity result, parks its callback in ftCallback.
 */
package com.zentabex;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;

import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zentabex.customapi.CustomApi;

public class MopApplication extends Application {

    private static final String WX_APP_ID = "YOUR_WECHAT_APP_ID";

    public ICallback ftCallback;

    private IWXAPI wxApi;

    @Override
    public void onCreate() {
        super.onCreate();
        wxApi = WXAPIFactory.createWXAPI(this, WX_APP_ID);
        wxApi.registerApp(WX_APP_ID);
        FinAppClient.INSTANCE.registerApi(new CustomApi(this));
    }

    public IWXAPI getWxApi() {
        return wxApi;
    }

    /**
     * Hands a WeChat answer to the API, which calls the handler; an intent the API does not take
     * closes the activity.
     */
    public void handleWxIntent(Activity activity, Intent intent, IWXAPIEventHandler handler) {
        if (!wxApi.handleIntent(intent, handler)) {
            activity.finish();
        }
    }

    /**
     * Returns the pending callback and clears it, so an answer is delivered once.
     */
    public ICallback takeFtCallback() {
        ICallback callback = ftCallback;
        ftCallback = null;
        return callback;
    }

    public boolean isSunmiPdaDevice() {
        return "SUNMI".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
