package com.zentabex;

import android.content.Intent;
import android.widget.TextView;

import com.zentabex.privacysupport.ProtocolActivity;
import com.zentabex.privacysupport.ProtocolResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: boots the app under Robolectric, opens the applet screen, calls a few
 * APIs through the host and prints their answers, then opens the protocol screen. It prints; it
 * asserts nothing, and the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample extends AppletTestBase {

    @Test
    public void run() throws Exception {
        System.out.println("app started: " + app.getClass().getName() + ", WeChat API " + app.getWxApi());
        for (String name : new String[]{"finclipIsSunmiPda", "finclipIsWXAppInstalled", "finclipIsShowGmailLogin", "noSuchApi"}) {
            Answer answer = call(name, "{}");
            System.out.println(name + " -> " + (answer.success != null ? "success " + answer.success : "fail " + answer.failure));
        }
        ProtocolResult user = ProtocolResult.obtain("user");
        Intent intent = new Intent(app, ProtocolActivity.class)
                .putExtra(ProtocolActivity.EXTRA_TITLE, user.getName())
                .putExtra(ProtocolActivity.EXTRA_CONTENT, user.getContent());
        ProtocolActivity screen = Robolectric.buildActivity(ProtocolActivity.class, intent).setup().get();
        String content = ((TextView) screen.findViewById(R.id.content)).getText().toString().trim();
        System.out.println("ProtocolActivity title: " + ((TextView) screen.findViewById(R.id.title)).getText());
        System.out.println("ProtocolActivity content: " + content.substring(0, Math.min(80, content.length())).replace('\n', ' ') + "...");
    }
}
