/*
 * Stamps each outgoing request with the current app token as its Authorization header, or, when no
 * token is available, ends the chain with a locally built 401 response instead of reaching the
 * server. A request that already carries its own Authorization header passes through untouched in
 * that case. When there are no credentials at all, the blocked request's path is logged as an
 * analytics event.
 */
package com.galneto.healthcare.milo.auth.interceptors;

import android.os.Bundle;

import com.galneto.healthcare.milo.auth.MiloAuthBaseApplication;
import com.galneto.healthcare.milo.auth.account.AppToken;
import com.galneto.healthcare.milo.auth.helpers.AuthExtensionsKt;
import com.galneto.healthcare.milo.auth.helpers.AuthUtil;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Implementation of {@link Interceptor} which prevents performing a request before the access token has been initialized
 */
public class AppTokenInterceptor implements Interceptor {

    private final AppTokenProvider appTokenProvider;
    private final AuthUtil authUtil;

    public AppTokenInterceptor(AuthUtil authUtil) {
        appTokenProvider = new AppTokenProvider();
        this.authUtil = authUtil;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // Fetched once per request; a null token picks one of the two fallback branches below.
        AppToken appToken = appTokenProvider.getValidAppToken();
        Request original = chain.request();

        if (appToken != null) {
            // header() replaces any Authorization value already set, so the current token wins
            // over one supplied by the caller.
            Request.Builder requestBuilder = original.newBuilder()
                    .header("Authorization", AuthExtensionsKt.authorizationHeaderString(appToken));
            Request request = requestBuilder.build();
            return chain.proceed(request);
        } else if (original.header("Authorization") != null) {
            // A request that carries its own token (the unregister after a sign-out) goes as it is.
            return chain.proceed(original);
        } else {
            if (!authUtil.getHasCredentials()) {
                Bundle bundle = new Bundle();
                bundle.putString("path", original.url().encodedPath());

                MiloAuthBaseApplication.instance.getAnalyticsHelper().logEvent("app_token_interceptor_no_credentials", bundle);
            }

            // chain.proceed is not called here, so nothing goes to the network; the caller sees a
            // 401 whose JSON body gives the reason code missing_authorization_header.
            return new Response.Builder()
                    .request(original)
                    .protocol(Protocol.HTTP_1_1)
                    .code(401)
                    .message("No app token available")
                    .body(ResponseBody.create("{\"reason_code\": \"missing_authorization_header\"}", MediaType.parse("application/json")))
                    .build();
        }
    }
}
