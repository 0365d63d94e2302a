/*
 * Checks the JSON helpers: the map and collection conversion, the merge of two objects, and
 * AnySerializer's round trip.
 */
package io.refiner.shared.ext

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SerializationExtTest {

    @Test
    fun nestedMapsAndListsBecomeJsonAndUnlistedTypesBecomeNull() {
        // The key 2 becomes "2", the array becomes a JSON list, and the set, not a listed type,
        // becomes null.
        val value = mapOf("a" to listOf(1, "x", mapOf("b" to true)), 2 to arrayOf<Any?>(null), "c" to setOf(1))
        assertEquals("""{"a":[1,"x",{"b":true}],"2":[null],"c":null}""", value.toJsonElement().toString())
        assertEquals(value.toJsonElement().toString(), value.toJsonString())
        // A null receiver gives null, which Refiner relies on to remove stored keys.
        assertNull(null.toJsonString())
    }

    @Test
    fun updateEntriesOverwriteSameNamedKeys() {
        val base = JsonObject(mapOf("a" to JsonPrimitive(1), "b" to JsonPrimitive(2)))
        // The entry from the update replaces b; keys found only in the base remain.
        assertEquals("""{"a":1,"b":3}""", base.addUpdateJsoObject(JsonObject(mapOf("b" to JsonPrimitive(3)))).toString())
    }

    @Test
    fun anySerializerRoundTripsThroughJson() {
        val text = Json.encodeToString(AnySerializer, mapOf("list" to listOf(1.5, "y")))
        assertEquals("""{"list":[1.5,"y"]}""", text)
        // Decoding yields JSON elements, so the result is compared with toJsonElement of the
        // source map.
        assertEquals(mapOf("list" to listOf(1.5, "y")).toJsonElement(), Json.decodeFromString(AnySerializer, text))
    }
}
