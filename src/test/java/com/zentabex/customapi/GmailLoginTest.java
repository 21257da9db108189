/*
 * Checks the Gmail login API against a simulated Google sign-in flow. A call with a client_id
 * makes the applet screen start the sign-in activity for a result; the test then plays the sign-in
 * service by delivering a result intent carrying a status and, on success, an account with a
 * server auth code. Missing input or a missing applet screen make the call fail before anything is
 * started.
 */
package com.zentabex.customapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.zentabex.AppletTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GmailLoginTest extends AppletTestBase {

    /**
     * The activity the sign-in client starts for its result.
     */
    private static final String SIGN_IN_HUB = "com.google.android.gms.auth.api.signin.internal.SignInHubActivity";

    /** The sign-in service answers the intent the applet screen started, as Google's does. */
    private void answerSignIn(int resultCode, Status status, String serverAuthCode) throws Exception {
        // Takes the intent the applet screen started for a result, which also has to target the
        // sign-in hub.
        ShadowActivity.IntentForResult started = shadowOf(applet.get()).getNextStartedActivityForResult();
        assertEquals(SIGN_IN_HUB, started.intent.getComponent().getClassName());
        Intent data = new Intent().putExtra("googleSignInStatus", status);
        if (serverAuthCode != null) {
            // The account is built from JSON carrying the server auth code and a far-off expiry.
            data.putExtra("googleSignInAccount", GoogleSignInAccount.zab("{\"serverAuthCode\":\"" + serverAuthCode
                    + "\",\"expirationTime\":9999999999,\"obfuscatedIdentifier\":\"o\",\"grantedScopes\":[]}"));
        }
        // Delivers the result to the applet screen as if the sign-in activity had finished.
        shadowOf(applet.get()).receiveResult(started.intent, resultCode, data);
    }

    @Test
    public void signInAnswersWithTheServerAuthCode() throws Exception {
        Answer answer = call("finclipGmailLogin", "{\"client_id\":\"web-client\"}");
        answerSignIn(Activity.RESULT_OK, Status.RESULT_SUCCESS, "sac-1");
        // The success payload holds only the server auth code, under the key "code".
        assertEquals("{\"code\":\"sac-1\"}", answer.success.toString());

        // Adding a server_client_id goes through the same sign-in flow and still answers with the
        // code.
        Answer withServer = call("finclipGmailLogin", "{\"client_id\":\"web-client\",\"server_client_id\":\"server\"}");
        answerSignIn(Activity.RESULT_OK, Status.RESULT_SUCCESS, "sac-2");
        assertEquals("sac-2", withServer.success.getString("code"));
    }

    @Test
    public void cancelledSignInFails() throws Exception {
        Answer answer = call("finclipGmailLogin", "{\"client_id\":\"web-client\"}");
        answerSignIn(Activity.RESULT_CANCELED, new Status(CommonStatusCodes.CANCELED), null);
        assertNull(answer.success);
        // The message is the status code, a colon and the status message; a cancel status has code
        // 16 and an empty message here.
        assertEquals("16: ", answer.errMsg());
    }

    @Test
    public void noClientIdOrNoAppletScreenFailsAtOnce() throws Exception {
        Answer noClient = call("finclipGmailLogin", "{}");
        // Without a client_id the call fails synchronously with one answer and starts no sign-in
        // activity.
        assertEquals(1, noClient.calls);
        assertNull(noClient.success);
        assertNull(shadowOf(applet.get()).getNextStartedActivity());

        // Once the applet screen is gone there is no current activity, and the call fails with
        // that message.
        applet.destroy();
        assertEquals("current activity is null", call("finclipGmailLogin", "{\"client_id\":\"web-client\"}").errMsg());
    }
}
