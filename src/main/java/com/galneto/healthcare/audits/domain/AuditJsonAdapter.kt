/*
 * Converts Audit values to and from a JSON object with snake_case keys. Reading walks the object
 * once, matches each key against a fixed name table and stores the decoded value in a local slot.
 * Once the object closes, any required slot never filled raises a missing-property error, while
 * description, params, references, internal_references and parent_uuid may stay null. Writing
 * emits all fourteen keys in the table's order. Decoding of each value type goes to adapters
 * looked up once from the Moshi instance at construction.
 */
package com.galneto.healthcare.audits.domain

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.util.Date

class AuditJsonAdapter(moshi: Moshi) : JsonAdapter<Audit>() {

    /**
     * The position in this list is the index selectName returns, so it must stay in step with the
     * numbered branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("uuid",
        "title",
        "name",
        "description",
        "access_token",
        "user_interface",
        "action",
        "params",
        "references",
        "internal_references",
        "created_at",
        "type",
        "parent_uuid",
        "system")

    /**
     * Moshi's String adapter passes a JSON null through as null, and required fields turn that
     * into an error where they are read.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
        emptySet(), "uuid")

    /**
     * This asks for the same type and annotations as stringAdapter, so it yields the same
     * conversion; the only difference is that callers accept null from it.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "description")

    private val actionAdapter: JsonAdapter<Action> = moshi.adapter(Action::class.java,
        emptySet(), "action")

    /**
     * Generic lookups need Types.newParameterizedType because Map and List class literals carry no
     * type arguments at runtime.
     */
    private val nullableMapOfStringStringAdapter: JsonAdapter<Map<String, String>?> =
        moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
            String::class.java), emptySet(), "params")

    /**
     * Long::class.javaObjectType requests boxed java.lang.Long, since list elements can't be
     * primitive; both references and internal_references share this adapter.
     */
    private val nullableMapOfStringListOfLongAdapter: JsonAdapter<Map<String,List<Long>>?> = moshi.adapter(
        Types.newParameterizedType(
            Map::class.java,
            String::class.java,
            Types.newParameterizedType(
                List::class.java, Long::class.javaObjectType)
        ),
        emptySet(), "references")

    /**
     * Moshi has no built-in Date adapter, so the date format read and written depends on the
     * adapter registered on the Moshi passed in.
     */
    private val dateAdapter: JsonAdapter<Date> = moshi.adapter(Date::class.java,
        emptySet(), "createdAt")

    private val typeAdapter: JsonAdapter<Type> = moshi.adapter(Type::class.java, emptySet(),
        "type")

    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter(Boolean::class.java, emptySet(), "system")

    override fun toString(): String {
        // A capacity of 27 equals the label's length (20 characters plus 7 for "(Audit)"), so the
        // builder never grows.
        return StringBuilder(27).append("GeneratedJsonAdapter(Audit)").toString()
    }

    override fun fromJson(reader: JsonReader): Audit? {

        // Each slot starts null, so after the loop a null means the key never appeared or, for
        // optional fields, held JSON null.
        var uuid: String? = null
        var title: String? = null
        var name: String? = null
        var description: String? = null
        var accessToken: String? = null
        var userInterface: String? = null
        var action: Action? = null
        var params: Map<String, String>? = null
        var references: Map<String, List<Long>>? = null
        var internalReferences: Map<String, List<Long>>? = null
        var createdAt: Date? = null
        var type: Type? = null
        var parentUuid: String? = null
        var system: Boolean? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // The value -1 marks a key not in options, and both its name and value are skipped. A
            // repeated key overwrites the earlier value.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // For example, {"uuid": null} throws here through unexpectedNull, whereas
                    // leaving uuid out entirely fails later through missingProperty.
                    uuid = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("uuid", "uuid",
                        reader)
                }
                1 -> {
                    title = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("title",
                        "title", reader)
                }
                2 -> {
                    name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name",
                        reader)
                }
                3 -> {
                    description = nullableStringAdapter.fromJson(reader)
                }
                4 -> {
                    accessToken = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("accessToken",
                        "access_token", reader)
                }
                5 -> {
                    userInterface = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userInterface",
                        "user_interface", reader)
                }
                6 -> {
                    action = actionAdapter.fromJson(reader) ?: throw Util.unexpectedNull("action", "action",
                        reader)
                }
                7 -> {
                    params = nullableMapOfStringStringAdapter.fromJson(reader)
                }
                8 -> {
                    references = nullableMapOfStringListOfLongAdapter.fromJson(reader)
                }
                9 -> {
                    internalReferences = nullableMapOfStringListOfLongAdapter.fromJson(reader)
                }
                10 -> {
                    createdAt = dateAdapter.fromJson(reader) ?: throw Util.unexpectedNull("createdAt",
                        "created_at", reader)
                }
                11 -> {
                    type = typeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type",
                        reader)
                }
                12 -> {
                    parentUuid = nullableStringAdapter.fromJson(reader)
                }
                13 -> {
                    system = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("system",
                        "system", reader)
                }
                else -> { }
            }
        }
        // The object is fully consumed before the checks below, even when a missing-property error
        // follows.
        reader.endObject()

        // The arguments are positional, so their order has to follow Audit's constructor. A
        // payload lacking "created_at" fails here and names both createdAt and created_at.
        return Audit(uuid ?: throw Util.missingProperty("uuid", "uuid", reader), title ?:
        throw Util.missingProperty("title", "title", reader), name ?: throw Util.missingProperty("name", "name", reader), description,
            accessToken ?: throw Util.missingProperty("accessToken", "access_token", reader),
            userInterface ?: throw Util.missingProperty("userInterface", "user_interface", reader),
            action ?: throw Util.missingProperty("action", "action", reader), params, references, internalReferences, createdAt ?:
            throw Util.missingProperty("createdAt", "created_at", reader), type ?: throw Util.missingProperty("type", "type",
            reader), parentUuid, system ?: throw Util.missingProperty("system", "system", reader))
    }

    override fun toJson(writer: JsonWriter, value: Audit?) {
        // A null Audit is rejected rather than written as JSON null.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Optional nulls are passed to their adapters, and JsonWriter drops the name-and-null pair
        // unless serializeNulls is enabled.
        writer.beginObject()
        writer.name("uuid")
        stringAdapter.toJson(writer, value.uuid)
        writer.name("title")
        stringAdapter.toJson(writer, value.title)
        writer.name("name")
        stringAdapter.toJson(writer, value.name)
        writer.name("description")
        nullableStringAdapter.toJson(writer, value.description)
        writer.name("access_token")
        stringAdapter.toJson(writer, value.accessToken)
        writer.name("user_interface")
        stringAdapter.toJson(writer, value.userInterface)
        writer.name("action")
        actionAdapter.toJson(writer, value.action)
        writer.name("params")
        nullableMapOfStringStringAdapter.toJson(writer, value.params)
        writer.name("references")
        nullableMapOfStringListOfLongAdapter.toJson(writer, value.references)
        writer.name("internal_references")
        nullableMapOfStringListOfLongAdapter.toJson(writer, value.internalReferences)
        writer.name("created_at")
        dateAdapter.toJson(writer, value.createdAt)
        writer.name("type")
        typeAdapter.toJson(writer, value.type)
        writer.name("parent_uuid")
        nullableStringAdapter.toJson(writer, value.parentUuid)
        writer.name("system")
        booleanAdapter.toJson(writer, value.system)
        writer.endObject()
    }
}
