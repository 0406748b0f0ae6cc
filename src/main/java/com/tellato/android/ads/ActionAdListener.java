/*
 * One callback to start the action tied to an ad.
 */
package com.tellato.android.ads;

public interface ActionAdListener {
    public void startAction();
}
