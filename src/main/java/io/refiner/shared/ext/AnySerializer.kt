/*
 * Serializes any value by converting it into a JSON tree, and deserializes by returning the raw
 * JsonElement instead of rebuilding the original type.
 */
package io.refiner.shared.ext

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder

object AnySerializer : KSerializer<Any> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("Any")

    override fun deserialize(decoder: Decoder): Any {
        // The cast throws ClassCastException outside the Json format, so this serializer works
        // only with Json.
        decoder as JsonDecoder
        return decoder.decodeJsonElement()
    }

    override fun serialize(encoder: Encoder, value: Any) {
        encoder as JsonEncoder
        // Values that toJsonElement does not recognise are written as null.
        encoder.encodeJsonElement(value.toJsonElement())
    }
}
