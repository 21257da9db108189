/*
 * Checks the WeChat APIs by faking an installed WeChat: a package carrying the signature the SDK
 * checks, and content providers that answer the SDK's queries. Outgoing requests are read back
 * from the activity the SDK starts in WeChat; WeChat's answers are sent back through the SDK's own
 * message channel to the app's entry activities, which complete the pending call. Without WeChat,
 * a dialog offers to install it.
 */
package com.zentabex.wxapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.zentabex.AppletTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class WeChatApiTest extends AppletTestBase {

    /**
     * WeChat's package name, used both for the fake install and to check the started activities.
     */
    private static final String WECHAT = "com.tencent.mm";
    /**
     * The payment entry class the fake shared-preferences lookup returns, and where payment
     * requests are then expected.
     */
    private static final String PAY_ENTRY = "com.tencent.mm.plugin.base.stub.WXPayEntryActivity";
    /**
     * Static because Robolectric creates the provider instances; records each SDK call as its name
     * and arguments.
     */
    private static final List<String> providerCalls = new ArrayList<>();

    /** WeChat's providers: its open-SDK calls and its shared preferences, answered as WeChat does. */
    public static class WeChatProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Shared-preference lookups come as one key in the selection args; only the payment
            // entry key finds a row.
            if (uri.getPath().equals("/sharedpref")) {
                MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "key", "type", "value"});
                if (args[0].equals("_wxapp_pay_entry_classname_")) {
                    cursor.addRow(new Object[]{1, args[0], 3, PAY_ENTRY});
                }
                return cursor;
            }
            // Any other path is an SDK call, recorded by its last path segment.
            providerCalls.add(uri.getLastPathSegment() + " " + Arrays.toString(args));
            MatrixCursor cursor = new MatrixCursor(new String[]{"token"});
            // Only token generation returns a row; every other call gets an empty cursor.
            if (uri.getLastPathSegment().equals("genTokenForOpenSdk")) {
                cursor.addRow(new Object[]{"token-1"});
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Installs a WeChat that carries the certificate the SDK checks for. */
    private void installWeChat() throws Exception {
        // Reads the signature constant the SDK compares against, so the fake install passes its
        // signature check.
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = WECHAT;
        info.signatures = new Signature[]{new Signature((String) signature.get(null))};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = WECHAT;
        info.applicationInfo.metaData = new Bundle();
        // Meta-data the SDK reads from the installed WeChat's application info.
        info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", 0x28000000);
        shadowOf(app.getPackageManager()).installPackage(info);
        // Cleared before the providers are registered, so only calls made after the install are
        // recorded.
        providerCalls.clear();
        // Both SDK provider authorities are served by the same provider class.
        Robolectric.setupContentProvider(WeChatProvider.class, "com.tencent.mm.sdk.comm.provider");
        Robolectric.setupContentProvider(WeChatProvider.class, "com.tencent.mm.sdk.plugin.provider");
    }

    /** The request the SDK started in WeChat, read back with the SDK's own parser. */
    private <T extends BaseReq> T sentToWeChat(String activity, T request) {
        // The SDK starts WeChat's activity from the application context, so it is read from the
        // application's shadow.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(WECHAT + "/" + activity, intent.getComponent().getPackageName() + "/" + intent.getComponent().getClassName());
        // fromBundle parses the extras back into the typed request the SDK sent.
        request.fromBundle(intent.getExtras());
        return request;
    }

    /** WeChat answers through the SDK's channel; the entry activity it names handles the answer. */
    private void answer(BaseResp resp, Class<? extends Activity> entry) {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        // The token key goes into the bundle with the serialised response, as WeChat's answers
        // carry it.
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = entry.getName();
        args.bundle = bundle;
        // The channel starts the named entry activity in this app; building that activity from the
        // started intent lets it handle the response.
        MMessageActV2.send(app, args);
        Robolectric.buildActivity(entry, shadowOf(app).getNextStartedActivity()).setup();
    }

    @Test
    public void installedCheckFollowsTheWeChatApp() throws Exception {
        // Before the install the check gives 0, after it 1.
        assertEquals(0, call("finclipIsWXAppInstalled", null).success.getInt("result"));
        installWeChat();
        assertEquals(1, call("finclipIsWXAppInstalled", null).success.getInt("result"));
    }

    @Test
    public void withoutWeChatADialogOffersTheInstallAndEachButtonFails() throws Exception {
        // With no WeChat the call shows a dialog instead of sending anything.
        Answer cancelled = call("login", "{}");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The button's handler posts to the main looper, so the callback arrives only after
        // idling.
        idleMain();
        assertEquals(1, cancelled.calls);
        assertNull(cancelled.success);
        // The negative button fails the call and opens nothing.
        assertNull(shadowOf(applet.get()).getNextStartedActivity());

        Answer install = call("finclipShareFromWechat", "{}");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleMain();
        // The positive button also fails the call, but opens WeChat's website in a browser.
        assertEquals(1, install.calls);
        assertNull(install.success);
        Intent browser = shadowOf(applet.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://weixin.qq.com/", browser.getAction() + " " + browser.getData());
    }

    @Test
    public void loginSendsAnAuthRequestAndWeChatsAnswerReachesTheCallback() throws Exception {
        installWeChat();
        Answer answer = call("login", "{}");
        // The login request asks WeChat for the snsapi_userinfo scope.
        assertEquals("snsapi_userinfo", sentToWeChat("com.tencent.mm.plugin.base.stub.WXEntryActivity", new SendAuth.Req()).scope);
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "auth-1";
        answer(resp, WXEntryActivity.class);
        // The success payload holds only WeChat's auth code.
        assertEquals("{\"code\":\"auth-1\"}", answer.success.toString());

        Answer cancelled = call("login", "{}");
        SendAuth.Resp cancel = new SendAuth.Resp();
        cancel.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        answer(cancel, WXEntryActivity.class);
        assertNull(cancelled.success);
        // A user cancel fails the call with a message starting "login:fail".
        assertTrue(cancelled.errMsg().startsWith("login:fail"));
    }

    @Test
    public void paymentGoesToWeChatAndItsAnswerReachesTheCallback() throws Exception {
        String order = "{\"partnerid\":\"p1\",\"prepayid\":\"wx-prepay\",\"package\":\"Sign=WXPay\",\"noncestr\":\"n\",\"timestamp\":\"1700000000\",\"sign\":\"s\"}";
        // Without WeChat the payment call answers once, straight away.
        assertEquals(1, call("requestPayment", order).calls);
        installWeChat();
        Answer paid = call("requestPayment", order);
        // The payment request goes to the entry class named by the fake shared-preferences lookup,
        // carrying the order's fields.
        PayReq request = sentToWeChat(PAY_ENTRY, new PayReq());
        assertEquals("wx-prepay p1 Sign=WXPay", request.prepayId + " " + request.partnerId + " " + request.packageValue);
        answer(new PayResp(), WXPayEntryActivity.class);
        // A default PayResp, with errCode 0, answers success with code "1".
        assertEquals("{\"code\":\"1\"}", paid.success.toString());

        Answer cancelled = call("requestPayment", order);
        sentToWeChat(PAY_ENTRY, new PayReq());
        PayResp cancel = new PayResp();
        cancel.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        answer(cancel, WXPayEntryActivity.class);
        // A user cancel gives its own payment failure message.
        assertEquals("requestPayment:fail cancel", cancelled.errMsg());

        // A missing sign field fails with the JSON library's message, and nothing is sent to
        // WeChat.
        Answer unsigned = call("requestPayment", order.replace(",\"sign\":\"s\"", ""));
        assertEquals("No value for sign", unsigned.errMsg());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void imageShareSendsTheDecodedImage() throws Exception {
        installWeChat();
        // The base64 data is a 6 by 4 PNG.
        Answer shared = call("finclipShareFromWechatOfImg", "{\"base64Data\":\"" + Base64.encodeToString(png(6, 4), Base64.NO_WRAP) + "\"}");
        assertEquals("{}", shared.success.toString());
        SendMessageToWX.Req req = sentToWeChat("com.tencent.mm.plugin.base.stub.WXEntryActivity", new SendMessageToWX.Req());
        byte[] image = ((WXImageObject) req.message.mediaObject).imageData;
        // The image data sent decodes back to the original width of 6.
        assertEquals(6, BitmapFactory.decodeByteArray(image, 0, image.length).getWidth());

        // A missing base64Data fails and nothing is sent.
        assertEquals("No value for base64Data", call("finclipShareFromWechatOfImg", "{}").errMsg());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void miniProgramShareTakesItsThumbnailFromTheUrlOrTheAppletScreen() throws Exception {
        installWeChat();
        byte[] thumb = png(5, 5);
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody(new Buffer().write(thumb)));
        server.start();
        Answer answer = call("finclipShareFromWechat", "{\"path\":\"pages/a\",\"title\":\"T\",\"imageUrl\":\"" + server.url("/t.png") + "\"}");
        // The call answers success before the request reaches WeChat, because the thumbnail is
        // still being downloaded.
        assertEquals("{}", answer.success.toString());
        // Polls for up to 4 s, running main-looper tasks, until the share request has been
        // started.
        for (int i = 0; i < 200 && shadowOf(app).peekNextStartedActivity() == null; i++) {
            Thread.sleep(20);
            idleMain();
        }
        server.shutdown();
        SendMessageToWX.Req req = sentToWeChat("com.tencent.mm.plugin.base.stub.WXEntryActivity", new SendMessageToWX.Req());
        // The downloaded thumbnail bytes reach WeChat unchanged.
        assertArrayEquals(thumb, req.message.thumbData);
        assertEquals("T", req.message.title);
        // The mini-program path begins with the given path.
        assertTrue(((WXMiniProgramObject) req.message.mediaObject).path.startsWith("pages/a"));

        // With no imageUrl the thumbnail is a screenshot of the applet screen, as wide as its
        // decor view.
        call("finclipShareFromWechat", "{\"path\":\"pages/b\",\"title\":\"\"}");
        byte[] screenshot = sentToWeChat("com.tencent.mm.plugin.base.stub.WXEntryActivity", new SendMessageToWX.Req()).message.thumbData;
        assertEquals(applet.get().getWindow().getDecorView().getWidth(),
                BitmapFactory.decodeByteArray(screenshot, 0, screenshot.length).getWidth());
    }

    @Test
    public void miniProgramLaunchAndCustomerServiceReachWeChat() throws Exception {
        installWeChat();
        assertEquals("{}", call("navigateToWxMiniProgram", "{\"originalId\":\"gh_1\",\"path\":\"pages/x?id=1\"}").success.toString());
        assertEquals("{}", call("openCustomerWxService", "{\"corpid\":\"corp-1\",\"url\":\"https://work.example/kf\"}").success.toString());
        // Both calls reach WeChat's provider, each with the configured app id followed by the
        // given fields.
        assertEquals(List.of("launchWXMiniprogram [YOUR_WECHAT_APP_ID, gh_1, pages/x?id=1, 0, ]",
                "openCustomerServiceChat [YOUR_WECHAT_APP_ID, corp-1, https://work.example/kf]"), providerCalls);

        providerCalls.clear();
        // A missing path or corpid fails with the JSON library's message, and no provider call is
        // made.
        assertEquals("No value for path", call("navigateToWxMiniProgram", "{\"originalId\":\"gh_1\"}").errMsg());
        assertEquals("No value for corpid", call("openCustomerWxService", "{\"url\":\"https://work.example/kf\"}").errMsg());
        assertEquals(List.of(), providerCalls);
    }
}
