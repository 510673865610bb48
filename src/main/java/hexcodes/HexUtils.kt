package hexcodes

/**
 * Negative input prints as two's-complement digits: -1 gives FFFFFFFF, not -1.
 */
fun intToHex(i: Int): String = java.lang.Integer.toHexString(i).uppercase()

fun longToHex(l: Long): String = java.lang.Long.toHexString(l).uppercase()
