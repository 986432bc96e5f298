/*
 * Serializes a kotlinx JsonObject as a map from String keys to elements handled by
 * JsonElementSerializer. Both deserialize and serialize first call asJsonDecoder or asJsonEncoder
 * on the given decoder or encoder. They then pass the work to a MapSerializer built from the same
 * two serializers, and deserialize wraps the decoded map in a JsonObject. The nested descriptor
 * reports the fixed JsonObject serial name but forwards every other property and element query to
 * that map serializer's descriptor, so formats see the shape of a map.
 */
package app.serial.json

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonObject

object JsonObjectSerializer : KSerializer<JsonObject> {
    // SerialDescriptor representing JsonObject.
    override val descriptor: SerialDescriptor =
        JsonObjectDescriptor

    override fun deserialize(decoder: Decoder): JsonObject {
        decoder.asJsonDecoder()
        return JsonObject(MapSerializer(String.serializer(), JsonElementSerializer).deserialize(decoder))
    }

    override fun serialize(encoder: Encoder, value: JsonObject) {
        encoder.asJsonEncoder()
        MapSerializer(String.serializer(), JsonElementSerializer).serialize(encoder, value)
    }

    private object JsonObjectDescriptor : SerialDescriptor {
        private const val NAME = "kotlinx.serialization.json.JsonObject"
        /**
         * Built once when the object is initialized and shared by every descriptor query below.
         */
        private val delegate = MapSerializer(String.serializer(), JsonElementSerializer).descriptor

        override val serialName: String = NAME
        override val elementsCount: Int get() = delegate.elementsCount
        override val kind: SerialKind get() = delegate.kind
        override val isNullable: Boolean get() = delegate.isNullable
        override val isInline: Boolean get() = delegate.isInline
        override val annotations: List<Annotation> get() = delegate.annotations

        override fun getElementName(index: Int): String = delegate.getElementName(index)
        override fun getElementIndex(name: String): Int = delegate.getElementIndex(name)

        override fun getElementAnnotations(index: Int): List<Annotation> =
            delegate.getElementAnnotations(index)

        override fun getElementDescriptor(index: Int): SerialDescriptor =
            delegate.getElementDescriptor(index)

        override fun isElementOptional(index: Int): Boolean = delegate.isElementOptional(index)
    }
}
