/*
 * Callback interface whose single method signals that an ad was displayed.
 */
package com.tellato.android.ads;

public interface AdDisplayListener {
    public void adDisplayed();
}
