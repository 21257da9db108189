/*
 * Gives each API test a running application and a resumed applet screen, and a way to call an API
 * by name through the host's client. Answer is the callback handed to every call; it keeps the
 * last success or failure and counts the callbacks, so tests can assert at once for synchronous
 * APIs or poll calls for asynchronous ones. The PNG and main-looper helpers serve tests that
 * download images or wait on main-thread posts.
 */
package com.zentabex;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.syvonix.lib.applet.client.AppletActivity;
import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.interfaces.ICallback;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;

/** Opens the host's applet screen and calls the app's APIs through the host, as a mini-program does. */
public abstract class AppletTestBase {

    /**
     * The Robolectric application, cast to the app's own Application class.
     */
    protected MopApplication app;
    protected ActivityController<AppletActivity> applet;

    @Before
    public void openApplet() {
        app = (MopApplication) RuntimeEnvironment.getApplication();
        // setup runs create, start and resume, so the applet screen is the current activity for
        // APIs that need one.
        applet = Robolectric.buildActivity(AppletActivity.class).setup();
    }

    @After
    public void closeApplet() {
        // Skipped when a test has already destroyed the screen itself.
        if (!applet.get().isDestroyed()) {
            applet.destroy();
        }
    }

    protected Answer call(String name, String json) throws Exception {
        Answer answer = new Answer();
        // A null json string passes null params instead of an empty object.
        FinAppClient.INSTANCE.callApi(name, json == null ? null : new JSONObject(json), answer);
        // Returned as soon as callApi returns; an API that answers from another thread may not
        // have called back yet.
        return answer;
    }

    /** The bytes of a blank PNG of the given size, as an image server would send them. */
    public static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect; the bitmap is fully transparent.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    protected static void idleMain() {
        // Runs the tasks posted to the main looper so far, which is where posted callbacks and
        // dialog handlers run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records what the API answered. */
    public static class Answer implements ICallback {
        /**
         * The fields are volatile because answers can arrive on worker threads while the test
         * thread polls them.
         */
        public volatile JSONObject success;
        public volatile JSONObject failure;
        /**
         * Counts success and failure callbacks together, so a test can check that exactly one
         * answer arrived.
         */
        public volatile int calls;

        @Override
        public void onSuccess(JSONObject result) {
            success = result;
            calls++;
        }

        @Override
        public void onFail(JSONObject result) {
            failure = result;
            calls++;
        }

        @Override
        public void onFail() {
            // A failure without a payload is stored as an empty object, so errMsg then returns
            // null.
            onFail(new JSONObject());
        }

        public String errMsg() {
            // Null both when there was no failure and when the failure has no errMsg key.
            return failure == null ? null : failure.optString("errMsg", null);
        }
    }
}
