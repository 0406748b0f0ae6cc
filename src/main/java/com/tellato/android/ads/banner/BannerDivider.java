/*
 * Two divider placements, top and bottom, each holding a fixed integer position.
 */
package com.tellato.android.ads.banner;

public enum BannerDivider {
    TOP(1), BOTTOM(2);

    private final int position;

    BannerDivider(int position) {
        this.position = position;
    }
}
