package build.plinto.repository.api

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

/**
 * Pins by package name in JSON: a package pinned at one release reads and writes as a string, one pinned at several
 * releases, or listed without any, as an array.
 */
object PinsSerializer : KSerializer<Map<String, List<String>>> {
    /**
     * Values are kept as raw JSON elements so each value may be either a string or an array.
     */
    private val pins = MapSerializer(String.serializer(), JsonElement.serializer())

    override val descriptor: SerialDescriptor = pins.descriptor

    /**
     * e.g. a=[1], b=[1, 2], c=[] write as "a": "1", "b": ["1", "2"], "c": [].
     */
    override fun serialize(encoder: Encoder, value: Map<String, List<String>>) =
        pins.serialize(encoder, value.mapValues { (_, versions) ->
            versions.singleOrNull()?.let(::JsonPrimitive) ?: JsonArray(versions.map(::JsonPrimitive))
        })

    /**
     * A plain string reads back as a one-item list. A JSON object as a value fails to read, since
     * jsonPrimitive rejects it.
     */
    override fun deserialize(decoder: Decoder): Map<String, List<String>> =
        pins.deserialize(decoder).mapValues { (_, pinned) ->
            if (pinned is JsonArray) pinned.map { it.jsonPrimitive.content } else listOf(pinned.jsonPrimitive.content)
        }
}
