/*
 * Callback type passed on to AdAdapter and CrossLinkPreference, taking a LinkedAd.
 */
package com.tellato.android.crosspromo;

import com.jalbeza.crosspromo.dto.LinkedAd;

public interface OnCrossViewListener {
    void  onItemView(LinkedAd ad);
}
