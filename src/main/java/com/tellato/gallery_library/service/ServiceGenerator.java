/*
 * Builds a Retrofit implementation of any service interface. The OkHttp client gets timeouts from
 * Const, a pass-through interceptor and a logging interceptor. Gson parses bodies, and the RxJava2
 * adapter lets methods return Observable.
 */
package com.tellato.gallery_library.service;

import com.tellato.gallery_library.Const;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Interceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ServiceGenerator implements Const {

    /**
     * The private constructor keeps the class usable only through its static method.
     */
    private ServiceGenerator(){}

    /**
     * Every call builds a fresh client and Retrofit instance, and nothing is cached between calls.
     * Retrofit rejects a serviceBaseUrl whose path does not end in a slash.
     */
    public static <S> S createService(Class<S> serviceClass, String serviceBaseUrl) {

        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        // Both timeouts are read as milliseconds.
        httpClientBuilder.readTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS);
        httpClientBuilder.connectTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS);

        okhttp3.logging.HttpLoggingInterceptor logging = new okhttp3.logging.HttpLoggingInterceptor();

        // With Level NONE, the logging interceptor added below writes nothing.
        logging.setLevel(okhttp3.logging.HttpLoggingInterceptor.Level.NONE);

        // Rebuilds the request with its own method and body and sends it on unchanged.
        httpClientBuilder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                Request original = chain.request();
                Request.Builder requestBuilder = original.newBuilder();
                requestBuilder.method(original.method(), original.body());
                Request request = requestBuilder.build();
                return chain.proceed(request);
            }
        });

        httpClientBuilder.addInterceptor(logging);

        OkHttpClient client = httpClientBuilder.build();

        Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .baseUrl(serviceBaseUrl)
                .client(client)
                .build();

        // Returns a proxy whose annotated methods run HTTP calls through the client built above.
        return retrofit.create(serviceClass);

    }

}
