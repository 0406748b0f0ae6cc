/*
 * Single-method hook that InitAsync invokes on its background thread.
 */
package com.tellato.android.ads.tasks;

public interface InitAsyncCallback {
    void onInitExecute();
}
