package com.tellato.gallery_library.service;

import com.tellato.gallery_library.Const;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import m.c0;
import m.e0;
import m.g0;
import m.z;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ServiceGenerator implements Const {

    private ServiceGenerator(){}

    public static <S> S createService(Class<S> serviceClass, String serviceBaseUrl) {

        c0.a httpClientBuilder = new c0.a();
        httpClientBuilder.J(READ_TIMEOUT, TimeUnit.MILLISECONDS);
        httpClientBuilder.e(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS);

        m.l0.a logging = new m.l0.a();

        logging.c(m.l0.a.a_2.NONE);

        httpClientBuilder.a(new z() {
            @Override
            public g0 intercept(z.a chain) throws IOException {
                e0 original = chain.request();
                e0.a requestBuilder = original.i();
                requestBuilder.f(original.h(), original.a());
                e0 request = requestBuilder.b();
                return chain.a(request);
            }
        });

        httpClientBuilder.a(logging);

        c0 client = httpClientBuilder.b();

        Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .baseUrl(serviceBaseUrl)
                .client(client)
                .build();

        return retrofit.create(serviceClass);

    }

}
