package com.galneto.healthcare.milo.client.api

import com.galneto.healthcare.milo.client.model.Employee
import retrofit2.Response
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Created only on the authenticated client in MiloAPIClient, so calls carry the app token. The
 * push calls return Response so the caller can check the status; authenticatedEmployee returns the
 * body itself, so a non-2xx status throws instead.
 */
interface MiloAPI {

    /**
     * Register FCM (Firebase Cloud Messaging) token with the server for push notifications.
     * This allows the backend to send push notifications to this device via FCM.
     * @param fcmToken The FCM token from Firebase Cloud Messaging
     * @return Response indicating success or failure
     */
    @POST("/api/push/registration")
    suspend fun registerFcm(@Query("fcm_token") fcmToken: String): Response<Unit>

    /**
     * Unregister FCM (Firebase Cloud Messaging) token from the server.
     * This stops push notifications from being sent to this device via FCM.
     * @return Response indicating success or failure
     */
    @DELETE("/api/push/registration")
    suspend fun unregisterFcm(@Header("Authorization") authorization: String?): Response<Unit>

    /**
     * Retrieve the authenticated employee profile for the current access token.
     * @return Serialized employee profile for the authenticated user.
     */
    @GET("/api/employees/me")
    suspend fun authenticatedEmployee(): Employee
}
