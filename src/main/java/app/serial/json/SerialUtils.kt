/*
 * Exposes a descriptor's kind through an extension function that returns the kind property
 * unchanged.
 */
package app.serial.json

import kotlinx.serialization.descriptors.SerialDescriptor

fun SerialDescriptor.kindOf() = kind
