/*
 * Answer of one API call to the mini-program: a JSON result, a JSON failure, or a bare failure.
 */
package com.syvonix.lib.applet.interfaces;

import org.json.JSONObject;

public interface ICallback {

    void onSuccess(JSONObject result);

    void onFail(JSONObject result);

    void onFail();
}
