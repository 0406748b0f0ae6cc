/*
 * Fixed set of height options, each carrying the number getValue returns.
 */
package com.tellato.android.ads.nativeads;

public enum NativeHeight {

    HEIGHT_100(100), HEIGHT_120(120), HEIGHT_300(300), HEIGHT_400(400);

    private final int height;

    NativeHeight(int height) {
        this.height = height;
    }

    public int getValue() {
        return height;
    }
}
