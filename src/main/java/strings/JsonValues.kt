package strings

import org.json.JSONArray

/**
 * Reads this text as one JSON number (a quoted number too): "0.9" and "\"0.9\"" give 0.9f;
 * anything else gives null.
 */
fun String.jsonToFloatObj(): Float? = try {
    val value = JSONArray("[$this]").get(0)
    (value as? Number)?.toFloat() ?: (value as? String)?.trim()?.toFloatOrNull()
} catch (e: Exception) {
    null
}
