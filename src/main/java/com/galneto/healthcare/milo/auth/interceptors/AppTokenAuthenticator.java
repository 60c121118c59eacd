package com.galneto.healthcare.milo.auth.interceptors;

import com.galneto.healthcare.milo.auth.account.AppToken;
import com.galneto.healthcare.milo.auth.helpers.AuthExtensionsKt;
import com.galneto.healthcare.milo.auth.helpers.ErrorResponseHelper;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import timber.log.Timber;

/**
 * Implementation of {@link okhttp3.Authenticator} which intercepts 401 responses from the server, refreshes the
 * credentials (retrieves new access token if necessary) then retries the request
 */
public class AppTokenAuthenticator implements Authenticator {

    private final AppTokenProvider appTokenProvider;

    public AppTokenAuthenticator() {
        appTokenProvider = new AppTokenProvider();
    }

    /**
     * Counts the number of responses
     *
     * @param response the response to check
     * @return the amount of responses on the response
     */
    private static int responseCount(Response response) {
        // The count includes this response itself, so a first 401 gives 1, and a 401 on a request
        // that was already retried once gives 2.
        int result = 1;
        while ((response = response.priorResponse()) != null) {
            result++;
        }
        return result;
    }

    @Override
    public Request authenticate(Route route, Response response) {
        // Two or more means the retried request with a fresh token was also rejected, so returning
        // null hands the 401 to the caller instead of retrying without end.
        if (responseCount(response) >= 2) {
            Timber.e(new Throwable("Authentication failed after token refresh"));
            return null;
        }
        ErrorResponseHelper.handleErrorResponse(response);

        AppToken newAppToken = appTokenProvider.getValidAppToken();

        // Without a token there is nothing to retry with, and null lets the 401 through as is.
        if (newAppToken == null) {
            return null;
        }
        return response.request().newBuilder()
                .header("Authorization", AuthExtensionsKt.authorizationHeaderString(newAppToken))
                .build();
    }
}
