package com.galneto.healthcare.milo.apitools.infrastructure

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

class ByteArrayAdapter : TypeAdapter<ByteArray>() {
    /**
     * The bytes are written as a string; a null value is written as JSON null.
     */
    override fun write(out: JsonWriter?, value: ByteArray?) {
        when (value == null) {
            true -> out?.nullValue()
            else -> out?.value(String(value))
        }
    }

    /**
     * A JSON null is consumed so the reader advances. Any other token is read as a string.
     */
    override fun read(out: JsonReader?): ByteArray? = when (out == null) {
        true -> null
        else -> {
            when (out.peek()) {
                JsonToken.NULL -> out.nextNull().let { null }
                else -> out.nextString().toByteArray()
            }
        }
    }
}
