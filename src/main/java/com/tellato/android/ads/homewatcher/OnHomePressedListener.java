/*
 * Declares two callbacks, one for a home press and one for a long home press.
 */
package com.tellato.android.ads.homewatcher;

public interface OnHomePressedListener {
    public void onHomePressed();
    public void onHomeLongPressed();
}
