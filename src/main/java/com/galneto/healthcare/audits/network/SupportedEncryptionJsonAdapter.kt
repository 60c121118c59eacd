/*
 * Converts SupportedEncryption to and from a JSON object with one known field,
 * supported_encryption_methods, which holds a list of strings. fromJson matches names against a
 * prebuilt options table, reads the value with a list adapter built once from the Moshi instance,
 * and skips any other name. toJson writes that single field with the same adapter.
 */
package com.galneto.healthcare.audits.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

// Written in the form moshi-kotlin-codegen generates, like the other adapters of this package.
internal class SupportedEncryptionJsonAdapter(moshi: Moshi) : JsonAdapter<SupportedEncryption>() {
  /**
   * selectName returns 0 for this name and -1 for any name not in the table.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("supported_encryption_methods")

  private val listOfStringAdapter: JsonAdapter<List<String>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
      "encryptionMethods")

  override fun toString(): String = buildString(41) {
      append("GeneratedJsonAdapter(").append("SupportedEncryption").append(')') }

  override fun fromJson(reader: JsonReader): SupportedEncryption? {
    var encryptionMethods: List<String>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A JSON null for the list throws here, so a field that is present but null fails with a
        // different message than a missing one.
        0 -> encryptionMethods = listOfStringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("encryptionMethods", "supported_encryption_methods", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // An object without the field, e.g. {}, fails here with a missing-property error; if the name
    // appears twice, the last value read wins.
    return SupportedEncryption(
        encryptionMethods = encryptionMethods ?: throw Util.missingProperty("encryptionMethods",
            "supported_encryption_methods", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: SupportedEncryption?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("supported_encryption_methods")
    listOfStringAdapter.toJson(writer, value_.encryptionMethods)
    writer.endObject()
  }
}
