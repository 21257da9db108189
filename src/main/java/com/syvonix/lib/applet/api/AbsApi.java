/*
 * Base of a native API that the applet host serves to mini-programs: apis() names the calls it
 * answers, and the host routes each of those calls by name to invoke. Results of activities that
 * an API starts come back through onActivityResult.
 */
package com.syvonix.lib.applet.api;

import android.content.Intent;

import com.syvonix.lib.applet.interfaces.ICallback;

import org.json.JSONObject;

public abstract class AbsApi {

    public abstract String[] apis();

    public abstract void invoke(String apiName, JSONObject param, ICallback callback);

    public void onActivityResult(int requestCode, int resultCode, Intent data, ICallback callback) {
    }
}
