/*
 * Parses a Retrofit response's error body into T with Gson, returning null when the response has
 * no error body.
 */
package com.galneto.healthcare.milo.apitools.infrastructure

import com.google.gson.GsonBuilder
import retrofit2.Response

inline fun <reified T> Response<*>.getErrorResponse(
    serializerBuilder: GsonBuilder = Serializer.gsonBuilder,
): T? {
    val gson = serializerBuilder.create()
    val errorBody = errorBody()?.charStream()
    return errorBody?.let { gson.fromJson(it, T::class.java) }
}
