/*
 * STAND-IN for the applet host's screen that shows a mini-program: while it is alive it is the
 * applet activity, and it hands the results of activities started from it to FinAppClient.
 */
package com.syvonix.lib.applet.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class AppletActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FinAppProcessClient.INSTANCE.setAppletProcessActivity(this);
    }

    @Override
    protected void onDestroy() {
        FinAppProcessClient.INSTANCE.clearAppletProcessActivity(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FinAppClient.INSTANCE.onActivityResult(requestCode, resultCode, data);
    }
}
