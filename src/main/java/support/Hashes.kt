/*
 * Formats hash codes as eight-digit uppercase hex, so 255 gives "0x000000FF".
 */
package support

object Hashes {

  fun identityHex(o: Any?): String {
    return toHex(o?.hashCode() ?: 0)
  }

  fun toHex(i: Int): String {
    return String.format("0x%08X", i)
  }
}
