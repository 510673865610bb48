/*
 * Render numbers as uppercase unsigned hex without padding, e.g. 255 gives FF.
 */
package hexcodes

fun intToHex(value: Int): String = java.lang.Integer.toHexString(value).uppercase()

fun longToHex(value: Long): String = java.lang.Long.toHexString(value).uppercase()
