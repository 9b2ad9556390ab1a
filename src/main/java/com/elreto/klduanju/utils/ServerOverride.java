package com.elreto.klduanju.utils;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * With the system property "klduanju.server" set to a base URL (e.g. the replacement server in
 * stubs/server), sends each request there, keeping its path and query. Unset, requests are untouched.
 * The property is read on every request.
 */
public class ServerOverride implements Interceptor {

    public static final String PROPERTY = "klduanju.server";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String base = System.getProperty(PROPERTY);
        HttpUrl target = base == null || base.isEmpty() ? null : HttpUrl.parse(base);
        if (target == null) {
            return chain.proceed(request);
        }
        String prefix = target.encodedPath().endsWith("/") ? target.encodedPath().substring(0, target.encodedPath().length() - 1) : target.encodedPath();
        HttpUrl url = request.url().newBuilder()
                .scheme(target.scheme())
                .host(target.host())
                .port(target.port())
                .encodedPath(prefix + request.url().encodedPath())
                .build();
        return chain.proceed(request.newBuilder().url(url).build());
    }
}
