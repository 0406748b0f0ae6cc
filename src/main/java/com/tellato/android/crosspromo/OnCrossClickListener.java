/*
 * Callback receiving the LinkedAd a user selected in the cross-promo list.
 */
package com.tellato.android.crosspromo;

import com.jalbeza.crosspromo.dto.LinkedAd;

public interface OnCrossClickListener {
    void onItemClick(LinkedAd ad);
}
