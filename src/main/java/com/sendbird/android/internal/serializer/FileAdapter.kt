/*
 * Converts a java.io.File to and from Gson JSON as an object that holds only its path string. A
 * File is rebuilt from that string alone, so no other file state survives the round trip.
 */
package com.sendbird.android.internal.serializer

import com.sendbird.android.internal.log.Logger
import com.google.gson.JsonArray
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.io.File
import java.lang.reflect.Type

internal class FileAdapter : JsonSerializer<File>, JsonDeserializer<File> {
    override fun serialize(file: File, type: Type, context: JsonSerializationContext): JsonElement {
        with(JsonObject()) {
            // The path is stored exactly as file.path gives it, relative or absolute, without
            // resolving it.
            addProperty("path", file.path)
            return this
        }
    }

    /**
     * Returns null when the element is not an object, has no "path", or reading the path fails.
     */
    override fun deserialize(jsonElement: JsonElement, type: Type, context: JsonDeserializationContext): File? {
        if (jsonElement.isJsonObject) {
            with(jsonElement.asJsonObject) {
                val path: String? = if (has("path")) {
                    try {
                        when (get("path")) {
                            is JsonPrimitive -> get("path").getAs<String>()
                            is JsonObject -> get("path") as String
                            is JsonArray -> get("path") as String
                            else -> {
                                null
                            }
                        }
                    } catch (e: Exception) {
                        // Any exception thrown while reading the value is logged here, and the
                        // method then returns null instead of passing the exception on.
                        Logger.d(e)
                        null
                    }
                } else {
                    null
                }
                // A non-null path becomes a new File, and a null path stays null.
                return path?.let { File(it) }
            }
        }
        return null
    }
}
