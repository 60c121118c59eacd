/*
 * Holds one shared GsonBuilder with java.time and ByteArray type adapters and a Gson built lazily
 * from it; getErrorResponse builds a new Gson from that builder on each call.
 */
package com.galneto.healthcare.milo.apitools.infrastructure

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime

object Serializer {
    @JvmStatic
    val gsonBuilder: GsonBuilder = GsonBuilder()
        .registerTypeAdapter(OffsetDateTime::class.java, OffsetDateTimeAdapter())
        .registerTypeAdapter(LocalDateTime::class.java, LocalDateTimeAdapter())
        .registerTypeAdapter(LocalDate::class.java, LocalDateAdapter())
        .registerTypeAdapter(ByteArray::class.java, ByteArrayAdapter())

    /**
     * Created on first read, so builder changes made after that don't reach it.
     */
    @JvmStatic
    val gson: Gson by
        lazy {
            gsonBuilder
                .create()
        }
}
