/*
 * Turns HTTP 401 responses from OkHttp or Retrofit into a parsed server error. It logs that error
 * and then checks it against six revoke identifiers, triggering an app-wide access revocation when
 * the reason code matches one and the server's action is "revoke". Responses with other status
 * codes pass through untouched. Separately, it maps OAuth callback error strings to a user-facing
 * string resource.
 */
package com.galneto.healthcare.milo.auth.helpers;

import androidx.annotation.StringRes;

import com.galneto.healthcare.milo.auth.MiloAuthBaseApplication;
import com.galneto.healthcare.milo.auth.R;
import com.galneto.healthcare.milo.auth.interceptors.UnauthorizedErrorLogger;
import com.galneto.healthcare.milo.auth.revoke.RevokeIdentifier;
import com.galneto.healthcare.milo.client.model.MiloServerErrorResponse;

import okhttp3.Request;
import okhttp3.Response;

public class ErrorResponseHelper {
    public static final String ERROR_AUTHORIZATION_PENDING = "authorization_pending";
    public static final String ERROR_INSUFFICIENT_RIGHTS = "insufficient_rights";

    private static final String OAUTH_ERROR_INVALID_REQUEST = "invalid_request";
    public static final String OAUTH_ERROR_UNAUTHORIZED_CLIENT = "unauthorized_client";
    private static final String OAUTH_ERROR_ACCESS_DENIED = "access_denied";
    private static final String OAUTH_ERROR_UNSUPPORTED_RESPONSE_TYPE = "unsupported_response_type";
    private static final String OAUTH_ERROR_INVALID_SCOPE = "invalid_scope";
    private static final String OAUTH_ERROR_SERVER_ERROR = "server_error";
    private static final String OAUTH_ERROR_TEMPORARILY_UNAVAILABLE = "temporarily_unavailable";
    private static final String OAUTH_ERROR_UNSUPPORTED_PKCE_TRANSFORMATION = "unsupported_pkce_transformation";

    /**
     * Only status 401 is acted on; every other code returns with no effect. Parsing, logging and
     * the revoke check then run in that order.
     */
    public static void handleErrorResponse(Response response) {
        if (response.code() == 401) {
            MiloServerErrorResponse errorResponse = MiloServerErrorResponse.from(response);
            UnauthorizedErrorLogger.INSTANCE.logError(response.request(), errorResponse);
            handleMiloServerErrorResponse(errorResponse);
        }
    }

    /**
     * Retrofit variant: the response is used for parsing, while the OkHttp request is passed in
     * separately because the logger needs it.
     */
    public static void handleErrorResponse(Request request, retrofit2.Response<?> response) {
        if (response.code() == 401) {
            MiloServerErrorResponse errorResponse = MiloServerErrorResponse.from(response);
            UnauthorizedErrorLogger.INSTANCE.logError(request, errorResponse);
            handleMiloServerErrorResponse(errorResponse);
        }
    }

    private static void handleMiloServerErrorResponse(MiloServerErrorResponse errorResponse) {
        // A null parsed response returns silently, so neither a revoke nor the missing-code
        // analytics event happens.
        if (errorResponse == null) {
            return;
        }
        checkErrorForForcedRevokeTypes(
                errorResponse,
                RevokeIdentifier.NO_VALID_DEVICE,
                RevokeIdentifier.NO_VALID_TOKEN_TYPE,
                RevokeIdentifier.REVOKED_DEVICE,
                RevokeIdentifier.NO_VALID_DEVICE_TOKEN,
                RevokeIdentifier.NO_VALID_APP,
                RevokeIdentifier.NO_VALID_EMPLOYMENT
        );
    }

    @StringRes
    public static int mapOAuthCallbackErrorToMessage(String error) {
        // Switching on a null string throws NullPointerException. Every code other than
        // unauthorized_client, including unknown ones, falls through to the generic token error;
        // for example, "access_denied" yields auth_token_response_error.
        switch (error) {
            case ErrorResponseHelper.OAUTH_ERROR_UNAUTHORIZED_CLIENT:
                return R.string.auth_unauthorized_client_error;
            case OAUTH_ERROR_INVALID_REQUEST:
            case OAUTH_ERROR_ACCESS_DENIED:
            case OAUTH_ERROR_UNSUPPORTED_RESPONSE_TYPE:
            case OAUTH_ERROR_INVALID_SCOPE:
            case OAUTH_ERROR_SERVER_ERROR:
            case OAUTH_ERROR_TEMPORARILY_UNAVAILABLE:
            case OAUTH_ERROR_UNSUPPORTED_PKCE_TRANSFORMATION:
            default:
                return R.string.auth_token_response_error;
        }

    }

    private static void checkErrorForForcedRevokeTypes(MiloServerErrorResponse errorResponse,
                                                       RevokeIdentifier ... revokeTypes) {

        // Each listed type whose value equals the reason code, while the action is "revoke",
        // triggers accessRevoked. For example, a matching code with action "logout" triggers
        // nothing. Writing "revoke".equals(...) keeps a null action from throwing.
        if (errorResponse.reasonCode != null) {
            for (RevokeIdentifier revokeType : revokeTypes) {
                if (errorResponse.reasonCode.equals(revokeType.getValue())
                        && "revoke".equals(errorResponse.action)) {
                    MiloAuthBaseApplication.instance.accessRevoked(revokeType);
                }
            }
        } else {
            // A missing reason code is only recorded for analytics, and no revoke happens whatever
            // the action says.
            MiloAuthBaseApplication.instance.getAnalyticsHelper().logEvent("missing_revoke_code");
        }
    }
}
