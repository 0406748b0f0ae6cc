/*
 * Everything happens in the constructor: it builds a CrossPromoAPI client, sends the ad's click
 * request on the io scheduler, and only logs the outcome. The Disposable is never kept and no
 * result reaches the caller, so callers simply create the object and drop it.
 */
package com.tellato.android.crosspromo;

import android.content.Context;

import com.tellato.android.ads.CrossPromoAPI;
import com.tellato.android.common.tools.CMLog;
import com.tellato.gallery_library.service.ServiceGenerator;
import com.jalbeza.crosspromo.dto.LinkedAd;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

// Posts the click of a cross-promo ad to the cross-promo server.
public class ClickAdsRx implements CrossPromoConst {

    String TAG = "CrossPromo";

    public ClickAdsRx(Context context, LinkedAd ad) {
        final CrossPromoAPI crossPromoAPI = ServiceGenerator.createService(CrossPromoAPI.class,
                System.getProperty("crosspromo.url", "https://cross-promo-v2.promo-service.example"));

        crossPromoAPI.saveClickEvent(ad.getAppClickRequest())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<Void>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Void aVoid) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        CMLog.e(TAG, "Error sending click event", e);
                    }

                    @Override
                    public void onComplete() {
                        CMLog.d(TAG, "Click event sent: " + ad.getName());
                    }
                });
    }
}
