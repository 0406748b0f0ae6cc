/*
 * Initialization callback: initComplete on success, initFailed with a message otherwise.
 */
package com.tellato.android.ads;

public interface InitListener {
    public void initComplete();
    void initFailed(String message);
}
