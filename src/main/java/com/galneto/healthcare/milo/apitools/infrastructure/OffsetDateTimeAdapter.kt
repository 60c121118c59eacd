/*
 * Maps OffsetDateTime to and from a JSON string using one DateTimeFormatter, which defaults to ISO
 * with an offset, so the zone offset is kept in both directions; a null value or JSON null becomes
 * null on the other side.
 */
package com.galneto.healthcare.milo.apitools.infrastructure

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter

class OffsetDateTimeAdapter(private val formatter: DateTimeFormatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME) : TypeAdapter<OffsetDateTime>() {
    override fun write(out: JsonWriter?, value: OffsetDateTime?) {
        when (value == null) {
            true -> out?.nullValue()
            else -> out?.value(formatter.format(value))
        }
    }

    /**
     * A missing reader yields null without reading anything.
     */
    override fun read(out: JsonReader?): OffsetDateTime? = when (out == null) {
        true -> null
        else -> {
            when (out.peek()) {
                JsonToken.NULL -> out.nextNull().let { null }
                else -> OffsetDateTime.parse(out.nextString(), formatter)
            }
        }
    }
}
