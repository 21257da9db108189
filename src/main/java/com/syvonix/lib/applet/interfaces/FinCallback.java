/*
 * Answer of an asynchronous SDK operation: its result, an error code with a message, or progress.
 */
package com.syvonix.lib.applet.interfaces;

public interface FinCallback<T> {

    void onSuccess(T result);

    void onError(int code, String message);

    void onProgress(int progress, String status);
}
