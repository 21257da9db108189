/*
 * Starts the app under Robolectric and checks how the host routes mini-program API calls. Known
 * names answer through the success callback; an unknown name and a handler that throws both answer
 * through the failure callback with an errMsg.
 */
package com.zentabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppletTestBase {

    @Test
    public void appStartsAndHostRoutesCallsToCustomApi() throws Exception {
        // The application builds its WeChat API object during startup.
        assertNotNull(app.getWxApi());
        // Each of these flag APIs answers success with an empty JSON object and never fails.
        for (String name : new String[]{"finclipIsShowGmailLogin", "finclipIsRequestWechatPay", "finclipIsRequestYlfPrinter"}) {
            Answer answer = call(name, "{}");
            assertEquals(name, "{}", answer.success.toString());
            assertNull(answer.failure);
        }
    }

    @Test
    public void isSunmiPdaFollowsTheManufacturer() throws Exception {
        // Null params are accepted; the default build manufacturer gives 0, and once it is set to
        // "SUNMI" the same call gives 1.
        assertEquals(0, call("finclipIsSunmiPda", null).success.getInt("result"));
        ShadowBuild.setManufacturer("SUNMI");
        assertEquals(1, call("finclipIsSunmiPda", null).success.getInt("result"));
    }

    @Test
    public void hostFailsANameNoApiLists() throws Exception {
        // A name with no handler fails, and the message names the requested API.
        Answer answer = call("onUnknown", "{}");
        assertNull(answer.success);
        assertTrue(answer.errMsg().contains("onUnknown"));
    }

    @Test
    public void aThrowingHandlerBecomesOnFailWithErrMsg() throws Exception {
        // The params carry a printerName but no deviceId, so the handler throws, and its exception
        // text, which names the missing key, becomes the errMsg.
        Answer answer = call("finclipConnectYlfPrinter", "{\"printerName\":\"DP\"}");
        assertTrue(answer.errMsg().contains("deviceId"));
    }
}
