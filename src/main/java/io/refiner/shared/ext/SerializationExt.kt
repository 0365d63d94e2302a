/*
 * Converts loosely typed Kotlin values into kotlinx JSON trees: toJsonElement dispatches on
 * runtime type and recurses through arrays, lists and maps, and the string and merge helpers build
 * on those trees.
 */
package io.refiner.shared.ext

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Null and unmatched types such as Set or Char become JsonNull, and an existing JsonElement passes
 * through as it is.
 */
fun Any?.toJsonElement(): JsonElement =
    when (this) {
        is Number -> JsonPrimitive(this)
        is Boolean -> JsonPrimitive(this)
        is String -> JsonPrimitive(this)
        is Array<*> -> this.toJsonArray()
        is List<*> -> this.toJsonArray()
        is Map<*, *> -> this.toJsonObject()
        is JsonElement -> this
        else -> JsonNull
    }

/**
 * Keys are turned into strings, so 1 and "1" collide and the later entry wins.
 */
fun Map<*, *>.toJsonObject(): JsonObject =
    JsonObject(mapKeys { "${it.key}" }.mapValues { it.value.toJsonElement() })

fun Array<*>.toJsonArray(): JsonArray = JsonArray(
    map { item ->
        item.toJsonElement()
    }
)

fun Iterable<*>.toJsonArray(): JsonArray = JsonArray(
    map { item ->
        item.toJsonElement()
    }
)

/**
 * Same-named keys take the update's value, e.g. {a:1,b:2} with {b:3} gives {a:1,b:3}.
 */
fun JsonObject.addUpdateJsoObject(updateJsonObject: JsonObject) = let {
    val map = it.toMutableMap()
    updateJsonObject.forEach { (t, u) -> map[t] = u }
    JsonObject(map)
}

/**
 * Null gives a Kotlin null, not the text "null".
 */
fun Any?.toJsonString(): String? = if (this != null) Json.encodeToString(
    JsonElement.serializer(),
    this.toJsonElement()
) else null
