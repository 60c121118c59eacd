/*
 * Serializes LocalDateTime as a JSON string with one DateTimeFormatter, which defaults to ISO
 * date-time without an offset, and parses it back with the same formatter; a string that does not
 * match makes LocalDateTime.parse throw.
 */
package com.galneto.healthcare.milo.apitools.infrastructure

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

class LocalDateTimeAdapter(private val formatter: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE_TIME) : TypeAdapter<LocalDateTime>() {
    override fun write(out: JsonWriter?, value: LocalDateTime?) {
        when (value == null) {
            true -> out?.nullValue()
            else -> out?.value(formatter.format(value))
        }
    }

    override fun read(out: JsonReader?): LocalDateTime? = when (out == null) {
        true -> null
        else -> {
            when (out.peek()) {
                // Null tokens are read off with nextNull so the stream moves on, and then null is
                // returned.
                JsonToken.NULL -> out.nextNull().let { null }
                else -> LocalDateTime.parse(out.nextString(), formatter)
            }
        }
    }
}
