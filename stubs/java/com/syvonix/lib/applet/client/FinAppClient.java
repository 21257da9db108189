/*
 * STAND-IN for the applet host runtime (the SDK's FinAppClient), which runs mini-programs and is
 * not part of this project. It keeps only what the app calls: the registry of native APIs, the
 * routing of a call by name to the API that lists it, the forwarding of activity results, and a
 * screenshot of the open applet screen.
 */
package com.syvonix.lib.applet.client;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.syvonix.lib.applet.api.AbsApi;
import com.syvonix.lib.applet.interfaces.FinCallback;
import com.syvonix.lib.applet.interfaces.ICallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

public final class FinAppClient {

    public static final FinAppClient INSTANCE = new FinAppClient();

    /** Call name to the API that answers it; an API registered later takes over its names. */
    private final Map<String, AbsApi> apis = new LinkedHashMap<>();
    private final AppletApiManager appletApiManager = new AppletApiManager();

    private FinAppClient() {
    }

    public synchronized void registerApi(AbsApi api) {
        for (String name : api.apis()) {
            apis.put(name, api);
        }
    }

    /** Routes a mini-program's call to the registered API that lists its name. */
    public void callApi(String name, JSONObject param, ICallback callback) {
        AbsApi api;
        synchronized (this) {
            api = apis.get(name);
        }
        if (api == null) {
            JSONObject failure = new JSONObject();
            try {
                failure.put("errMsg", name + ":fail api not found");
            } catch (JSONException ignored) {
            }
            callback.onFail(failure);
            return;
        }
        api.invoke(name, param, callback);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LinkedHashSet<AbsApi> registered;
        synchronized (this) {
            registered = new LinkedHashSet<>(apis.values());
        }
        for (AbsApi api : registered) {
            api.onActivityResult(requestCode, resultCode, data, null);
        }
    }

    public AppletApiManager getAppletApiManager() {
        return appletApiManager;
    }

    public static final class AppletApiManager {

        /** Draws the open applet screen's window into a Bitmap. */
        public void captureAppletPicture(String appletId, FinCallback<Bitmap> callback) {
            Activity activity = FinAppProcessClient.INSTANCE.getAppletProcessActivity();
            View view = activity == null ? null : activity.getWindow().getDecorView();
            if (view == null || view.getWidth() == 0 || view.getHeight() == 0) {
                callback.onError(-1, "no applet screen is open");
                return;
            }
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            callback.onSuccess(bitmap);
        }
    }
}
