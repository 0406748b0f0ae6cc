/*
 * Retrofit service for a cross-promotion backend; each method returns an RxJava Observable that
 * sends its request when subscribed.
 */
package com.tellato.android.ads;

import com.jalbeza.crosspromo.dto.AppClickRequest;
import com.jalbeza.crosspromo.dto.LinkedAd;
import com.jalbeza.crosspromo.dto.LinkedAdMeta;

import java.util.List;

import io.reactivex.Observable;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface CrossPromoAPI {

    /**
     * Both GET endpoints take the same app and type path segments; cross yields a list of ads,
     * crossmeta a single metadata object.
     */
    @GET("/api/cross/{app}/{type}")
    Observable<List<LinkedAd>> cross(@Path("app") String app,
                              @Path("type") String type);

    @GET("/api/meta/{app}/{type}")
    Observable<LinkedAdMeta> crossmeta(@Path("app") String app,
                              @Path("type") String type);

    /**
     * Click and download events post the same request type to different paths.
     */
    @POST("/api/saveClickEvent")
    Observable<Void> saveClickEvent(@Body AppClickRequest appClickRequest);

    @POST("/api/saveDownloadEvent")
    Observable<Void> saveDownloadEvent(@Body AppClickRequest appClickRequest);

}
