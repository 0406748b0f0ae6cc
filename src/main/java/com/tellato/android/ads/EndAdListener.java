/*
 * One-method callback for a click, taking no arguments.
 */
package com.tellato.android.ads;

public interface EndAdListener {
    public void onClick();
}
