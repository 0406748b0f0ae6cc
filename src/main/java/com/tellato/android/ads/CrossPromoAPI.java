package com.tellato.android.ads;

import com.jalbeza.crosspromo.dto.AppClickRequest;
import com.jalbeza.crosspromo.dto.LinkedAd;
import com.jalbeza.crosspromo.dto.LinkedAdMeta;

import java.util.List;

import k.a.l_2;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface CrossPromoAPI {

    @GET("/api/cross/{app}/{type}")
    l_2<List<LinkedAd>> cross(@Path("app") String app,
                              @Path("type") String type);

    @GET("/api/meta/{app}/{type}")
    l_2<LinkedAdMeta> crossmeta(@Path("app") String app,
                              @Path("type") String type);

    @POST("/api/saveClickEvent")
    l_2<Void> saveClickEvent(@Body AppClickRequest appClickRequest);

    @POST("/api/saveDownloadEvent")
    l_2<Void> saveDownloadEvent(@Body AppClickRequest appClickRequest);

}
