/*
 * Builds a Retrofit client with a Jackson converter for the base URL from the crosspromo.url
 * system property, or the default, and creates a CrossPromoAPI proxy without issuing any request.
 */
package com.tellato.android.crosspromo;

import com.tellato.android.ads.CrossPromoAPI;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

public class Tester {

    public static int CROSS_TIMEOUT=5000;

    public static void main(String[] args) {

        final Retrofit adapter = new Retrofit.Builder()
                .baseUrl(System.getProperty("crosspromo.url", "https://cross-promo-v2.promo-service.example"))
                .addConverterFactory(JacksonConverterFactory.create())
                .build();

        final CrossPromoAPI crossPromoAPI = adapter.create(CrossPromoAPI.class);

    }

}
