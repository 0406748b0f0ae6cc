/*
 * Callback that receives the list of loaded LinkedAd items.
 */
package com.tellato.android.crosspromo;

import com.jalbeza.crosspromo.dto.LinkedAd;

import java.util.List;

public interface AdsLoadedListener {
    void onAdLoaded(List<LinkedAd> ads);
}
