/*
 * Single-method callback that a caller implements to run an action.
 */
package com.tellato.android.ads;

public interface FadeActionInterface {
    public void startAction();
}
