/*
 * Retrofit interface of three GET calls. Each takes a full URL through @Url, so the request path
 * comes from the caller and not from an annotation.
 */
package com.tellato.gallery_library.service;

import com.tellato.gallery_library.data.FirebasePaintingData;
import com.tellato.gallery_library.data.SingleValueData;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Url;

public interface FireBaseLogicService {

    /**
     * The call emits the parsed body through an RxJava Observable once it is subscribed.
     */
    @GET
    Observable<SingleValueData> getSingleValue(@Url String url);

    @GET
    Observable<FirebasePaintingData[]> getPaintings(@Url String url);

    @GET
    Observable<FirebasePaintingData[]> getAuthorPaintings(@Url String url);

}
