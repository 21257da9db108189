/*
 * Bridges calls from mini-program code running in a FinClip applet host to native Android
 * features: WeChat login, pay, share and launch, Google sign-in, a scanner activity, and two
 * label-printer paths, LPAPI over Bluetooth and the Sunmi printer SDK. apis() names the calls this
 * object answers, and invoke wraps each one in runSafely before dispatch runs the matching
 * handler, so any thrown error becomes onFail with an errMsg. Results arrive in different ways:
 * scan and Google sign-in results come through onActivityResult, some handlers store their
 * callback on MopApplication.ftCallback, and image downloads come back through OkHttp and are
 * posted to the main thread. The LPAPI calls are meant to run in order: connect, init print task
 * (draws a job), start print (commits it), close.
 */
package com.zentabex.customapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.syrovia.lpapi.LPAPI;
import com.syvonix.lib.applet.api.AbsApi;
import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.client.FinAppProcessClient;
import com.syvonix.lib.applet.interfaces.FinCallback;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.sunmi.printerx.PrinterSdk;
import com.sunmi.printerx.SdkException;
import com.sunmi.printerx.api.LineApi;
import com.sunmi.printerx.api.PrintResult;
import com.sunmi.printerx.enums.Align;
import com.sunmi.printerx.enums.ImageAlgorithm;
import com.sunmi.printerx.style.BaseStyle;
import com.sunmi.printerx.style.BitmapStyle;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.zentabex.BlutoothPariUtils;
import com.zentabex.MopApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomApi extends AbsApi {
    /**
     * Each constant is a call name sent by the mini-program; for a call to arrive it has to be
     * listed in apis() and also matched in dispatch.
     */
    public static final String API_NAME_LOGIN = "login";
    public static final String API_NAME_GMAIL_LOGIN = "finclipGmailLogin";
    public static final String API_NAME_IS_SHOW_GMAIL_LOGIN = "finclipIsShowGmailLogin";
    public static final String API_NAME_TO_MINI_PROGRAM = "navigateToWxMiniProgram";
    public static final String API_NAME_SCAN_CODE = "finclipScanCode";
    public static final String API_NAME_REQUEST_PAYMENT = "requestPayment";
    public static final String API_NAME_SHARE_IMG = "finclipShareFromWechatOfImg";
    public static final String API_NAME_SHARE_MINI_PROGRAM = "finclipShareFromWechat";
    public static final String API_NAME_IS_INSTALL_WX = "finclipIsWXAppInstalled";
    public static final String API_NAME_IS_REQUEST_WX_PAY = "finclipIsRequestWechatPay";
    public static final String API_NAME_CONNECT_YLF_PRINTER = "finclipConnectYlfPrinter";
    public static final String API_NAME_INIT_YLF_PRINT_IMG_TASK = "finclipInitYlfPrintImgTask";
    public static final String API_NAME_IS_REQUEST_YLF_PRINTER = "finclipIsRequestYlfPrinter";
    public static final String API_NAME_IS_REQUEST_YLF_START_PRINTE = "finclipIsRequestYlfStartPrinte";
    public static final String API_NAME_CLOSE_YLF_PRINTER = "finclipCloseYlfPrinter";
    public static final String API_NAME_IS_SUNMI_PDA = "finclipIsSunmiPda";
    public static final String API_NAME_SUNMI_PRINT_IMG = "finclipSunmiPrintImg";
    public static final String API_NAME_SUNMI_PRINT_ESC = "finclipSunmiPrint";
    public static final String API_NAME_OPEN_CUSTOMER_SERVICE = "openCustomerWxService";
    private static final String API_NAME_ON_NATIVE = "onNative";

    /**
     * Request codes let onActivityResult tell a scan result from a Google sign-in result; results
     * with any other code are ignored.
     */
    private static final int REQ_CODE_INPUT_CONTENT = 1;
    private static final int REQ_CODE_GMAIL_LOGIN = 0x1002;
    private static final int REQ_CODE_SCAN_CODE = 0x1003;

    /**
     * Rebuilt on every gmailLogin call from that call's client id.
     */
    private GoogleSignInClient googleSignInClient;
    private Context mContext;
    /**
     * Stays null if the constructor's creation threw SecurityException; getApi retries lazily,
     * while closeYlfPrinter reads the field directly so closing never creates an instance.
     */
    private LPAPI api;
    /**
     * Looper of one background thread, so LPAPI connect work and the delayed re-check after
     * pairing run in queue order, off the main thread.
     */
    private Handler ylfHandler;
    /**
     * Non-null while a scan activity is open; scanCode uses it to refuse a second scan until
     * onActivityResult clears it.
     */
    private ICallback scanCodeCallback;
    /**
     * Message built by wechatShareMiniProgram and finished asynchronously, when the downloaded
     * image or the screenshot sets thumbData, before startWechatAppletShare sends it; a second
     * share started before then replaces it.
     */
    private WXMediaMessage wxAppletMsg;

    /**
     * mContext is cast to MopApplication throughout the class, so it must be that application
     * object.
     */
    public CustomApi(Context context) {
        this.mContext = context;
        try {
            api = LPAPI.Factory.createInstance();
        } catch (SecurityException e) {
            // The exception is logged, not rethrown, so construction still succeeds with api left
            // null.
            Log.e("LPAPI", "SecurityException in onCreate", e);
        }
    }

    /**
     * Synchronized because both the main thread and the ylf thread call it; without the lock each
     * could create its own LPAPI.
     */
    private synchronized LPAPI getApi() {
        if (api == null) {
            api = LPAPI.Factory.createInstance();
        }
        return api;
    }

    /**
     * Creates and starts the HandlerThread only on first use; later calls reuse the same thread.
     */
    private synchronized Handler getYlfHandler() {
        if (ylfHandler == null) {
            HandlerThread handlerThread = new HandlerThread("ylf-printer");
            handlerThread.start();
            ylfHandler = new Handler(handlerThread.getLooper());
        }
        return ylfHandler;
    }

    @Override
    public String[] apis() {
        // The host routes only these names to invoke.
        return new String[]{
                API_NAME_ON_NATIVE,
                API_NAME_LOGIN,
                API_NAME_SCAN_CODE,
                API_NAME_GMAIL_LOGIN,
                API_NAME_IS_SHOW_GMAIL_LOGIN,
                API_NAME_REQUEST_PAYMENT,
                API_NAME_SHARE_MINI_PROGRAM,
                API_NAME_SHARE_IMG,
                API_NAME_TO_MINI_PROGRAM,
                API_NAME_OPEN_CUSTOMER_SERVICE,
                API_NAME_IS_INSTALL_WX,
                API_NAME_IS_REQUEST_WX_PAY,
                API_NAME_IS_REQUEST_YLF_PRINTER,
                API_NAME_CONNECT_YLF_PRINTER,
                API_NAME_INIT_YLF_PRINT_IMG_TASK,
                API_NAME_IS_REQUEST_YLF_START_PRINTE,
                API_NAME_CLOSE_YLF_PRINTER,
                API_NAME_IS_SUNMI_PDA,
                API_NAME_SUNMI_PRINT_IMG,
                API_NAME_SUNMI_PRINT_ESC
        };
    }

    @Override
    public void invoke(String apiName, JSONObject param, ICallback ftCallback) {
        // Required keys read with getString or getDouble throw JSONException; runSafely turns that
        // and any other throw into onFail.
        runSafely(ftCallback, () -> dispatch(apiName, param, ftCallback));
    }

    /**
     * The checks are independent ifs, but the names are distinct, so at most one handler runs; for
     * an unknown name none runs and the callback is never called.
     */
    private void dispatch(String apiName, JSONObject param, ICallback ftCallback) throws Exception {
        if (apiName.equals(API_NAME_LOGIN)) {
            wechatLogin(ftCallback);
        }
        if (apiName.equals(API_NAME_SCAN_CODE)) {
            scanCode(param, ftCallback);
        }
        if (apiName.equals(API_NAME_GMAIL_LOGIN)) {
            gmailLogin(param, ftCallback);
        }
        if (apiName.equals(API_NAME_IS_SHOW_GMAIL_LOGIN)) {
            isShowGmailLogin(ftCallback);
        }
        if (apiName.equals(API_NAME_REQUEST_PAYMENT)) {
            wechatPay(param, ftCallback);
        }
        if (apiName.equals(API_NAME_SHARE_MINI_PROGRAM)) {
            wechatShareMiniProgram(param, ftCallback);
        }
        if (apiName.equals(API_NAME_SHARE_IMG)) {
            wechatShareImg(param, ftCallback);
        }
        if (apiName.equals(API_NAME_TO_MINI_PROGRAM)) {
            wechatToWxMiniProgram(param, ftCallback);
        }
        if (apiName.equals(API_NAME_OPEN_CUSTOMER_SERVICE)) {
            wechatOpenCustomerWxService(param, ftCallback);
        }
        if (apiName.equals(API_NAME_IS_INSTALL_WX)) {
            isInstallWechat(ftCallback);
        }
        if (apiName.equals(API_NAME_IS_REQUEST_WX_PAY)) {
            isRequestWxPay(ftCallback);
        }
        if (apiName.equals(API_NAME_IS_REQUEST_YLF_PRINTER)) {
            isRequestYlfPrinter(ftCallback);
        }
        if (apiName.equals(API_NAME_CONNECT_YLF_PRINTER)) {
            connectYlfPrinter(param, ftCallback);
        }
        if (apiName.equals(API_NAME_INIT_YLF_PRINT_IMG_TASK)) {
            initYlfPrintImgTask(param, ftCallback);
        }
        if (apiName.equals(API_NAME_IS_REQUEST_YLF_START_PRINTE)) {
            ylfStartPrinte(ftCallback);
        }
        if (apiName.equals(API_NAME_CLOSE_YLF_PRINTER)) {
            closeYlfPrinter(ftCallback);
        }
        if (apiName.equals(API_NAME_IS_SUNMI_PDA)) {
            isSunmiPda(ftCallback);
        }
        if (apiName.equals(API_NAME_SUNMI_PRINT_IMG)) {
            sunmiPrintImg(param, ftCallback);
        }
        if (apiName.equals(API_NAME_SUNMI_PRINT_ESC)) {
            sunmiPrintEsc(param, ftCallback);
        }
    }

    private void isShowGmailLogin(ICallback ftCallback) {
        // Always succeeds with an empty object.
        ftCallback.onSuccess(new JSONObject());
    }

    private void gmailLogin(JSONObject param, ICallback ftCallback) {
        // The sign-in intent has to be started from the applet's activity; without one the call
        // fails at once.
        Activity currentActivity = FinAppProcessClient.INSTANCE.getAppletProcessActivity();
        if (currentActivity == null) {
            JSONObject failure = new JSONObject();
            try {
                failure.put("errMsg", "current activity is null");
            } catch (JSONException ignored) {
            }
            ftCallback.onFail(failure);
            return;
        }

        // optString gives "" for a missing key, so the length check treats a missing, empty or
        // null-param client_id alike.
        String clientId = param == null ? "" : param.optString("client_id");
        if (null == clientId || clientId.length() == 0) {
            ftCallback.onFail();
            return;
        }
        String serverClientId = param == null ? "" : param.optString("server_client_id");
        // A non-empty server_client_id replaces client_id for both the id token and the server
        // auth code; for client_id "a" and server_client_id "b" the builder gets "b" twice.
        if (serverClientId != null && serverClientId.length() != 0) {
            clientId = serverClientId;
        }

        GoogleSignInOptions signInOptions = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestProfile()
                .requestIdToken(clientId)
                .requestServerAuthCode(clientId)
                .build();

        googleSignInClient = GoogleSignIn.getClient(currentActivity, signInOptions);
        // The callback is stored before launching so onActivityResult can find it even when the
        // host passes a different callback there.
        MopApplication app = (MopApplication) this.mContext;
        app.ftCallback = ftCallback;
        currentActivity.startActivityForResult(googleSignInClient.getSignInIntent(), REQ_CODE_GMAIL_LOGIN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data, ICallback ftCallback) {
        // Scan results are handled first, then Google sign-in; each branch returns so one result
        // never reaches the other.
        super.onActivityResult(requestCode, resultCode, data, ftCallback);
        if (requestCode == REQ_CODE_SCAN_CODE) {
            // The stored scan callback wins over the one passed in, and it is cleared before
            // reporting so a new scan can start.
            ICallback targetCallback = scanCodeCallback != null ? scanCodeCallback : ftCallback;
            scanCodeCallback = null;
            if (targetCallback == null) {
                return;
            }
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The scanner has to return JSON text; the parsed object is passed through as is,
                // and text that does not parse fails with "invalid result".
                String result = data.getStringExtra("scan.result");
                if (!TextUtils.isEmpty(result)) {
                    try {
                        targetCallback.onSuccess(new JSONObject(result));
                    } catch (JSONException e) {
                        fail(targetCallback, "scanCode:fail invalid result");
                    }
                } else {
                    fail(targetCallback, "scanCode:fail no result");
                }
            } else {
                // On cancel or any other result code, a scan.error extra is reported if present,
                // otherwise "scanCode:fail cancel".
                String error = data == null ? "scanCode:fail cancel" : data.getStringExtra("scan.error");
                fail(targetCallback, TextUtils.isEmpty(error) ? "scanCode:fail cancel" : error);
            }
            return;
        }

        if (requestCode != REQ_CODE_GMAIL_LOGIN) {
            return;
        }

        MopApplication app = (MopApplication) this.mContext;
        // As with the scan branch, the stored callback is preferred over the one passed in.
        ICallback targetCallback = app.ftCallback != null ? app.ftCallback : ftCallback;
        if (targetCallback == null) {
            return;
        }

        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        try {
            // getResult throws ApiException when sign-in failed or was cancelled, which lands in
            // the catch below.
            GoogleSignInAccount account = task.getResult(ApiException.class);

            JSONObject ret = new JSONObject();

            // "code" is added only when a server auth code exists; otherwise success is still
            // reported, with an empty object.
            if (null != account && null != account.getServerAuthCode()) {
                ret.put("code", account.getServerAuthCode());
            }
            targetCallback.onSuccess(ret);
        } catch (ApiException | JSONException e) {
            JSONObject failure = new JSONObject();
            try {
                failure.put("errMsg", e.getMessage() == null ? "gmail login failed" : e.getMessage());
            } catch (JSONException ignored) {
            }
            targetCallback.onFail(failure);
        } finally {
            // Cleared in every outcome so a later result cannot reach this call's callback.
            app.ftCallback = null;
        }
    }

    private void scanCode(JSONObject param, ICallback scanCodeCallback) {
        Activity currentActivity = FinAppProcessClient.INSTANCE.getAppletProcessActivity();
        if (currentActivity == null) {
            fail(scanCodeCallback, "scanCode:fail current activity is null");
            return;
        }
        // Only one scan may be in flight at a time.
        if (this.scanCodeCallback != null) {
            fail(scanCodeCallback, "scanCode:fail already scanning");
            return;
        }
        Intent intent = new Intent(currentActivity, ScanCodeActivity.class);
        // A missing param gives onlyFromCamera false and a null scanType extra.
        intent.putExtra("scan.onlyFromCamera", param != null && param.optBoolean("onlyFromCamera", false));
        intent.putExtra("scan.scanType", getStringArray(param == null ? null : param.optJSONArray("scanType")));
        // Set before launching so the result can find it; reset below if the launch throws,
        // otherwise every later scan would be refused as already scanning.
        this.scanCodeCallback = scanCodeCallback;
        try {
            currentActivity.startActivityForResult(intent, REQ_CODE_SCAN_CODE);
        } catch (RuntimeException e) {
            this.scanCodeCallback = null;
            // Rethrown so runSafely reports the launch error through the callback.
            throw e;
        }
    }

    /**
     * Returns null for null input; entries are read with optString, so ["qrCode", 1] becomes
     * {"qrCode", "1"}.
     */
    private String[] getStringArray(JSONArray jsonArray) {
        if (jsonArray == null) {
            return null;
        }
        String[] result = new String[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); i++) {
            result[i] = jsonArray.optString(i, "");
        }
        return result;
    }

    private void wechatLogin(ICallback ftCallback) {
        MopApplication application = (MopApplication) this.mContext;
        // When WeChat is missing, the dialog handles the callback, failing it from either button.
        if (!application.getWxApi().isWXAppInstalled()) {
            showInstallWechatDialog(ftCallback);
            return;
        }
        final SendAuth.Req req = new SendAuth.Req();

        req.scope = "snsapi_userinfo";
        // The callback is stored on the application and the request is sent; this method itself
        // never calls it.
        application.ftCallback = ftCallback;
        application.getWxApi().sendReq(req);
    }

    /**
     * Copies partnerid, prepayid, package, noncestr, timestamp and sign from info into a PayReq
     * with a fixed appId and sends it; the callback is stored on the application for the answer,
     * and a missing field fails it at once without sending.
     */
    private void wechatPay(JSONObject info, ICallback ftCallback) {
        MopApplication application = (MopApplication) this.mContext;

        PayReq request = new PayReq();

        try {
            request.appId = "YOUR_WECHAT_APP_ID";
            request.partnerId = info.getString("partnerid");
            request.prepayId = info.getString("prepayid");
            request.packageValue = info.getString("package");
            request.nonceStr = info.getString("noncestr");
            request.timeStamp = info.getString("timestamp");
            request.sign = info.getString("sign");

            application.ftCallback = ftCallback;
        } catch (JSONException e) {
            e.printStackTrace();
            fail(ftCallback, e.getMessage());
            return;
        }

        // When the SDK sends nothing, as without WeChat, no answer will come, so the call fails here.
        if (!application.getWxApi().sendReq(request)) {
            application.ftCallback = null;
            ftCallback.onFail();
        }
    }

    private void wechatShareMiniProgram(JSONObject info, ICallback callback) {
        MopApplication application = (MopApplication) this.mContext;
        if (!application.getWxApi().isWXAppInstalled()) {
            showInstallWechatDialog(callback);
            return;
        }
        // Success is reported before the message is built or sent, so the caller learns nothing
        // about the share outcome.
        callback.onSuccess(new JSONObject());

        final WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
        miniProgramObj.webpageUrl = "http://share.example";
        miniProgramObj.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;
        miniProgramObj.userName = "YOUR_MINI_PROGRAM_ORIGINAL_ID";             // 小程序原始id
        miniProgramObj.path = "pages/home/index";      //小程序页面路径
        miniProgramObj.withShareTicket = true;
        WXMediaMessage wxMsg = new WXMediaMessage(miniProgramObj);
        wxMsg.title = ""; // 小程序消息title
        wxMsg.description = ""; // 小程序消息desc

        try {
            // path and title override the defaults; an empty title keeps the empty default.
            miniProgramObj.path = info.getString("path");
            String title = info.getString("title");

            if (title.length() > 0) {
                wxMsg.title = title;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Kept in the field because the thumbnail arrives later, in a download or screenshot
        // callback.
        wxAppletMsg = wxMsg;

        try {
            // A missing imageUrl makes getString throw, so control falls through the catch to the
            // screenshot path.
            String urlString = info.getString("imageUrl");
            if (urlString != null && urlString.length() > 0) {

                // OkHttp runs its callback off the main thread, so the bytes are posted to the
                // main looper before the share is sent.
                final Handler handler = new Handler(application.getMainLooper());

                Request request = new Request.Builder()
                        .url(urlString)
                        .build();

                new OkHttpClient().newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        final byte[] bytes = response.body().bytes();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                downloadWxAppletImgCallBack(call, bytes);
                            }
                        });
                    }
                });
                // Returning here skips the screenshot path when an image URL was given.
                return;
            }
        } catch (Exception e) {
            // 没有传递图片地址时使用当前截屏
            e.printStackTrace();
        }

        FinAppClient finAppClient = FinAppClient.INSTANCE;
        // Without an image URL, a screenshot of the applet becomes the thumbnail.
        finAppClient.getAppletApiManager().captureAppletPicture("YOUR_FINCLIP_APPLET_ID", new FinCallback<Bitmap>() {
            @Override
            public void onSuccess(Bitmap result) {
                if (result == null) {
                    return;
                }

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // JPEG quality 10 keeps the thumbnail bytes small.
                result.compress(Bitmap.CompressFormat.JPEG, 10, baos);
                wxAppletMsg.thumbData = baos.toByteArray();

                startWechatAppletShare();
            }

            @Override
            public void onError(int code, String message) {

            }

            @Override
            public void onProgress(int progress, String status) {

            }
        });
    }

    /**
     * Runs on the main thread; the downloaded bytes are used as thumbData as they are, without
     * decoding.
     */
    private void downloadWxAppletImgCallBack(Call call, byte[] bytes) {
        wxAppletMsg.thumbData = bytes;
        startWechatAppletShare();
    }

    /**
     * 调用微信分享
     */
    private void startWechatAppletShare() {
        MopApplication application = (MopApplication) this.mContext;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction id is "miniProgram" followed by the current millisecond count, so each
        // request gets a different id.
        req.transaction = buildTransaction("miniProgram");
        // Sent to a chat session.
        req.scene = SendMessageToWX.Req.WXSceneSession;  // 会话
        req.message = wxAppletMsg;
        application.getWxApi().sendReq(req);
    }

    /**
     * Decodes base64Data into a Bitmap and sends it as an image message; a missing key is caught
     * and logged, nothing is sent and the call fails.
     */
    private void wechatShareImg(JSONObject info, ICallback callback) {
        MopApplication application = (MopApplication) this.mContext;
        if (!application.getWxApi().isWXAppInstalled()) {
            showInstallWechatDialog(callback);
            return;
        }

        try {
            byte[] byteArray = Base64.decode(info.getString("base64Data"), Base64.DEFAULT);

            Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);

            WXImageObject imageObject = new WXImageObject(bitmap);
            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = imageObject;

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("img");
            req.message = msg;
            if (application.getWxApi().sendReq(req)) {
                callback.onSuccess(new JSONObject());
            } else {
                callback.onFail();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            fail(callback, e.getMessage());
        }
    }

    private void wechatToWxMiniProgram(JSONObject info, ICallback callback) {
        MopApplication application = (MopApplication) this.mContext;
        if (!application.getWxApi().isWXAppInstalled()) {
            showInstallWechatDialog(callback);
            return;
        }
        try {
            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
            // originalId and path are both required; if either is missing nothing is sent and the
            // call fails.
            req.userName = info.getString("originalId"); // 填小程序原始id
            req.path = info.getString("path");                  //拉起小程序页面的可带参路径
            req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 正式版
            if (application.getWxApi().sendReq(req)) {
                callback.onSuccess(new JSONObject());
            } else {
                callback.onFail();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            fail(callback, e.getMessage());
        }
    }

    private void wechatOpenCustomerWxService(JSONObject info, ICallback callback) {
        MopApplication application = (MopApplication) this.mContext;
        if (!application.getWxApi().isWXAppInstalled()) {
            showInstallWechatDialog(callback);
            return;
        }

        // corpid and url are both required; if either is missing the request is not sent and the
        // call fails.
        WXOpenCustomerServiceChat.Req req = new WXOpenCustomerServiceChat.Req();
        try {
            req.corpId = info.getString("corpid"); // 企业ID
            req.url = info.getString("url"); // 会话URL
            if (application.getWxApi().sendReq(req)) {
                callback.onSuccess(new JSONObject());
            } else {
                callback.onFail();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            fail(callback, e.getMessage());
        }
    }

    private void isInstallWechat(ICallback ftCallback) {
        MopApplication application = (MopApplication) this.mContext;
        // Reports 1 when WeChat is installed and 0 otherwise, under "result".
        int result = application.getWxApi().isWXAppInstalled() ? 1 : 0;

        JSONObject data = new JSONObject();
        try {
            data.put("result", result);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ftCallback.onSuccess(data);
    }

    private void isRequestWxPay(ICallback callback) {
        // Both this and isRequestYlfPrinter always succeed with an empty object.
        callback.onSuccess(new JSONObject());
    }

    private void isRequestYlfPrinter(ICallback callback) {
        callback.onSuccess(new JSONObject());
    }

    private void isSunmiPda(ICallback callback) {
        // Same 1/0 "result" format as isInstallWechat.
        int result = ((MopApplication) this.mContext).isSunmiPdaDevice() ? 1 : 0;
        JSONObject data = new JSONObject();
        try {
            data.put("result", result);
        } catch (JSONException e) {
            callback.onFail();
            return;
        }
        callback.onSuccess(data);
    }

    private void sunmiPrintImg(JSONObject param, ICallback callback) {
        // Checks run in order: device and param, imgUrl, size; then the image is downloaded, a
        // printer is found, and the job is printed.
        if (!isSunmiReady(param, callback)) {
            return;
        }

        String imgUrl = param.optString("imgUrl", "");
        if (imgUrl.isEmpty()) {
            fail(callback, "imgUrl is required");
            return;
        }

        // Each size falls back to the second key; for {"width":200,"imgHeight":100} the result is
        // 200 by 100, and a missing or non-numeric value becomes 0 and is rejected.
        int imgWidth = getIntParam(param, "imgWidth", "width");
        int imgHeight = getIntParam(param, "imgHeight", "height");

        if (imgWidth <= 0 || imgHeight <= 0) {
            fail(callback, "imgWidth/imgHeight or width/height must be greater than 0");
            return;
        }

        downloadBitmap(imgUrl, callback, bitmap ->
                withSunmiPrinter(callback, printer -> startSunmiPrint(printer, bitmap, imgWidth, imgHeight, callback)));
    }

    /**
     * Runs in transaction mode: the bitmap is queued centred, scaled to the requested size and
     * dithered, and printTrans reports the printer's result code.
     */
    private void startSunmiPrint(PrinterSdk.Printer printer, Bitmap bitmap, int imgWidth, int imgHeight, ICallback callback) throws SdkException {
        LineApi lineApi = printer.lineApi();
        lineApi.initLine(BaseStyle.getStyle());
        lineApi.enableTransMode(true);
        lineApi.printBitmap(bitmap, BitmapStyle.getStyle()
                .setAlign(Align.CENTER)
                .setWidth(imgWidth)
                .setHeight(imgHeight)
                .setAlgorithm(ImageAlgorithm.DITHERING));
        lineApi.printTrans(new PrintResult() {
            @Override
            public void onResult(int code, String msg) {
                JSONObject result = new JSONObject();
                try {
                    result.put("code", code);
                    result.put("msg", msg == null ? "" : msg);
                } catch (JSONException ignored) {
                }
                // Code 0 means success; any other code goes to onFail, with the same code and msg
                // fields.
                if (code == 0) {
                    callback.onSuccess(result);
                } else {
                    callback.onFail(result);
                }
            }
        });
    }

    /**
     * The primary key wins whenever it is present, even with value 0: {"imgWidth":0,"width":300}
     * gives 0, which sunmiPrintImg then rejects.
     */
    private int getIntParam(JSONObject param, String primaryKey, String fallbackKey) {
        if (param.has(primaryKey)) {
            return param.optInt(primaryKey, 0);
        }
        return param.optInt(fallbackKey, 0);
    }

    /**
     * Sends decoded base64 bytes to the printer as raw ESC commands.
     */
    private void sunmiPrintEsc(JSONObject param, ICallback callback) throws SdkException {
        if (!isSunmiReady(param, callback)) {
            return;
        }

        String base64Str = param.optString("base64Str", "");
        if (base64Str.isEmpty()) {
            fail(callback, "base64Str is required");
            return;
        }

        byte[] content;
        try {
            // Malformed base64 makes Base64.decode throw IllegalArgumentException, which is
            // reported as a decode failure.
            content = Base64.decode(base64Str, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            fail(callback, "base64 decode failed");
            return;
        }

        withSunmiPrinter(callback, printer -> {
            printer.commandApi().sendEscCommand(content);
            // Success is reported once the bytes are handed to the SDK, not once the printing has
            // finished.
            callback.onSuccess(new JSONObject());
        });
    }

    /**
     * Both Sunmi calls run this check first; a non-Sunmi device gets an errMsg, while a null param
     * gets a bare onFail.
     */
    private boolean isSunmiReady(JSONObject param, ICallback callback) {
        if (!((MopApplication) this.mContext).isSunmiPdaDevice()) {
            fail(callback, "current device is not sunmi pda");
            return false;
        }
        if (param == null) {
            callback.onFail();
            return false;
        }
        return true;
    }

    private void withSunmiPrinter(ICallback callback, PrinterTask task) throws SdkException {
        // The listener may get either onDefPrinter or onPrinters, or both; this flag makes the
        // task run at most once, for whichever callback resolves first.
        AtomicBoolean resolved = new AtomicBoolean(false);
        PrinterSdk.getInstance().getPrinter(this.mContext, new PrinterSdk.PrinterListen() {
            @Override
            public void onDefPrinter(PrinterSdk.Printer printer) {
                // A null default printer leaves the flag unset, so onPrinters can still resolve
                // the call.
                if (printer != null && resolved.compareAndSet(false, true)) {
                    // The task runs inside runSafely because it runs in a listener callback,
                    // outside the invoke call's try.
                    runSafely(callback, () -> task.run(printer));
                }
            }

            @Override
            public void onPrinters(List<PrinterSdk.Printer> printerList) {
                if (!resolved.compareAndSet(false, true)) {
                    return;
                }
                if (printerList == null || printerList.isEmpty()) {
                    fail(callback, "sunmi printer not found");
                    return;
                }
                // Uses the first printer in the list.
                runSafely(callback, () -> task.run(printerList.get(0)));
            }
        });
    }

    private void connectYlfPrinter(JSONObject param, ICallback callback) throws JSONException {
        // deviceId and printerName are both required; a missing key throws JSONException, which
        // invoke turns into onFail.
        String macAddress = param.getString("deviceId");

        // Rejects text that is not a valid Bluetooth MAC address before any Bluetooth work starts.
        if (!BluetoothAdapter.checkBluetoothAddress(macAddress)) {
            callback.onFail();
            return;
        }

        String printerName = param.getString("printerName");
        Handler handler = getYlfHandler();
        // The lookup, pairing and open run on the ylf thread, not on the caller's thread.
        postSafely(handler, callback, () -> {
            LPAPI currentApi = getApi();
            // If LPAPI already finds a printer by this name, it is opened straight away and
            // pairing is skipped.
            if (!TextUtils.isEmpty(currentApi.getFirstPrinter(printerName))) {
                openYlfPrinter(currentApi, printerName, callback);
                return;
            }

            String pinCode = "";
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress);
            // Pairing starts only for a device that is not bonded yet, using an empty PIN.
            if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                BlutoothPariUtils.setPin(device.getClass(), device, pinCode);
                BlutoothPariUtils.createBond(device.getClass(), device);
            }

            // 等待配对完成后再查找打印机
            handler.postDelayed(() -> runSafely(callback, () -> {
                // Looks up the printer again, once, 8000 ms later; if it is still not found, the
                // user is asked to tap pair.
                if (TextUtils.isEmpty(currentApi.getFirstPrinter(printerName))) {
                    fail(callback, "重点提示: 请点击\"配对\"连接打印机");
                } else {
                    openYlfPrinter(currentApi, printerName, callback);
                }
            }), 8000);
        });
    }

    /**
     * Opens the printer synchronously, on the ylf thread, and maps the boolean result to success
     * or a bare onFail.
     */
    private void openYlfPrinter(LPAPI lpApi, String printerName, ICallback callback) {
        if (lpApi.openPrinterSync(printerName)) {
            callback.onSuccess(new JSONObject());
        } else {
            callback.onFail();
        }
    }

    /**
     * Downloads the image, then draws it into a new LPAPI job on the main thread; printing needs a
     * later ylfStartPrinte call.
     */
    private void initYlfPrintImgTask(JSONObject param, ICallback callback) {
        String imgUrl = param.optString("imgUrl", "");
        if (imgUrl.isEmpty()) {
            fail(callback, "imgUrl is required");
            return;
        }

        downloadBitmap(imgUrl, callback, bitmap -> drawYlfPrintImg(bitmap, param, callback));
    }

    /**
     * Needs imgWidth, imgHeight, printGrayThreshold, drawLabelWidth and drawLabelHeight. It starts
     * a job the size of the label and draws the bitmap bluePrintCount times, stacked down the
     * label; with imgHeight 30, needPrintBlank 1 and count 3, the copies start at y 0, 36 and 72.
     */
    private void drawYlfPrintImg(Bitmap bitmap, JSONObject param, ICallback callback) throws JSONException {
        LPAPI currentApi = getApi();
        double imgWidth = param.getDouble("imgWidth");
        double imgHeight = param.getDouble("imgHeight");
        int printGrayThreshold = param.getInt("printGrayThreshold");
        boolean drawResult = true;
        // A count of 0 or less is raised to 1.
        int bluePrintCount = Math.max(1, param.optInt("bluePrintCount", 1));
        double needPrintBlank = param.optInt("needPrintBlank", 0) == 1 ? 6 : 0;

        currentApi.startJob(param.getDouble("drawLabelWidth"), param.getDouble("drawLabelHeight"), 0);
        // The loop stops at the first failed draw, and that failure is reported.
        for (int i = 0; i < bluePrintCount && drawResult; i++) {
            drawResult = currentApi.drawBitmapWithThreshold(bitmap, 0, i * (imgHeight + needPrintBlank), imgWidth, imgHeight, printGrayThreshold);
        }

        if (drawResult) {
            callback.onSuccess(new JSONObject());
        } else {
            callback.onFail();
        }
    }

    private void ylfStartPrinte(ICallback callback) {
        LPAPI lpApi = getApi();
        // commitJob runs only when the printer is open, so with no connection the job is not
        // committed and the call fails.
        if (lpApi.isPrinterOpened() && lpApi.commitJob()) {
            callback.onSuccess(new JSONObject());
        } else {
            callback.onFail();
        }
    }

    private void closeYlfPrinter(ICallback callback) {
        // Uses the field, not getApi, so closing never creates a new instance; the call always
        // succeeds.
        if (api != null) {
            api.closePrinter();
        }
        callback.onSuccess(new JSONObject());
    }

    /**
     * Catches Throwable, errors included, so every failure reaches the callback; when there is no
     * message, toString is sent as errMsg.
     */
    private void runSafely(ICallback callback, SafeTask task) {
        try {
            task.run();
        } catch (Throwable e) {
            Log.e("CustomApi", "custom api failed", e);
            fail(callback, e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    private void postSafely(Handler handler, ICallback callback, SafeTask task) {
        // Queues the task on the given handler's thread and still reports any throw through the
        // callback.
        handler.post(() -> runSafely(callback, task));
    }

    /**
     * OkHttp calls back on its own thread; the body is decoded there, and the result or failure is
     * posted to the main looper.
     */
    private void downloadBitmap(String imgUrl, ICallback callback, BitmapTask task) {
        Handler handler = new Handler(Looper.getMainLooper());
        Request request = new Request.Builder().url(imgUrl).build();
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                postSafely(handler, callback, () -> fail(callback, "download image failed"));
            }

            @Override
            public void onResponse(Call call, Response response) {
                Bitmap bitmap = null;
                try {
                    // A non-2xx status, a missing body, an empty or undecodable body, or an
                    // OutOfMemoryError all leave bitmap null, which is reported as "decode image
                    // failed".
                    if (response.isSuccessful() && response.body() != null) {
                        bitmap = bytesToBitmap(response.body().bytes());
                    }
                } catch (Exception | OutOfMemoryError e) {
                    e.printStackTrace();
                } finally {
                    // The response is closed whether or not reading and decoding succeed.
                    response.close();
                }

                Bitmap finalBitmap = bitmap;
                postSafely(handler, callback, () -> {
                    if (finalBitmap == null) {
                        fail(callback, "decode image failed");
                        return;
                    }
                    task.run(finalBitmap);
                });
            }
        });
    }

    /**
     * Puts the message under "errMsg", so all failures reported here share one shape.
     */
    private void fail(ICallback callback, String errMsg) {
        JSONObject result = new JSONObject();
        try {
            result.put("errMsg", errMsg);
        } catch (JSONException ignored) {
        }
        callback.onFail(result);
    }

    private String buildTransaction(String type) {
        // Adds the current millisecond count to the type: type "img" at 1234 ms gives "img1234",
        // and a null type gives just "1234".
        return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Both buttons fail the callback; the install button also opens the WeChat site in a browser
     * through ACTION_VIEW.
     */
    private void showInstallWechatDialog(ICallback callback) {
        Activity currentActivity = FinAppProcessClient.INSTANCE.getAppletProcessActivity();
        new AlertDialog.Builder(currentActivity)
                .setTitle("您没有安装微信？")
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onFail();
                    }
                })
                .setPositiveButton("去安装", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onFail();
                        Uri uri = Uri.parse("https://weixin.qq.com/");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        currentActivity.startActivity(intent);
                    }
                })
                .show();
    }

    /**
     * These interfaces let lambdas throw checked exceptions, which runSafely then catches and
     * reports.
     */
    private interface SafeTask {
        void run() throws Exception;
    }

    private interface BitmapTask {
        void run(Bitmap bitmap) throws Exception;
    }

    private interface PrinterTask {
        void run(PrinterSdk.Printer printer) throws Exception;
    }

    /**
     * Returns null for an empty array; BitmapFactory also returns null for bytes it cannot decode.
     */
    public Bitmap bytesToBitmap(byte[] b) {
        if (b.length != 0) {
            return BitmapFactory.decodeByteArray(b, 0, b.length);
        }
        return null;
    }
}
