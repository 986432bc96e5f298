package app.serial.json

/**
 * Returns this element's kind as a function, usable as a reference.
 */
fun DescribedElement.kindOf() = kind
