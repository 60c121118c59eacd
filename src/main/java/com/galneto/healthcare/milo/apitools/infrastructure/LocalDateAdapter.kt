/*
 * Converts LocalDate to and from a JSON string through one DateTimeFormatter, which defaults to
 * ISO year-month-day, so writing and reading use the same pattern; JSON null maps to a Kotlin null
 * in both directions.
 */
package com.galneto.healthcare.milo.apitools.infrastructure

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.time.LocalDate
import java.time.format.DateTimeFormatter

class LocalDateAdapter(private val formatter: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE) : TypeAdapter<LocalDate>() {
    override fun write(out: JsonWriter?, value: LocalDate?) {
        when (value == null) {
            true -> out?.nullValue()
            else -> out?.value(formatter.format(value))
        }
    }

    override fun read(out: JsonReader?): LocalDate? = when (out == null) {
        true -> null
        else -> {
            when(out.peek()) {
                // Consumes the null token so the reader moves past it before null is returned.
                JsonToken.NULL -> out.nextNull().let { null }
                else -> LocalDate.parse(out.nextString(), formatter)
            }
        }
    }
}
