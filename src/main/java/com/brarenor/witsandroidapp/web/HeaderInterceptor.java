/*
 * An OkHttp interceptor that rewrites each outgoing request with fixed Accept and User-Agent
 * headers before passing it down the chain.
 */
package com.brarenor.witsandroidapp.web;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the headers every call to the game server carries.
 */
public class HeaderInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        // header() replaces any value already set under that name rather than adding a second one.
        Request request = chain.request().newBuilder()
                .header("Accept", "application/json")
                .header("User-Agent", "android")
                .build();
        return chain.proceed(request);
    }
}
