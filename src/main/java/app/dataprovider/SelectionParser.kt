/*
 * Turns a selection string into a key-to-value map once, at construction, so getCondition is only
 * a lookup.
 */
package app.dataprovider

/** Parses simple `key = value` conditions of a selection, filling `?` placeholders from selectionArgs. */
class SelectionParser(private val selection: String?, private val selectionArgs: Array<out String>?) {

    private val conditions: MutableMap<String, String> = mutableMapOf()

    init {
        if (selection != null) {
            var argPos = 0
            // Both joins are treated alike; e.g. "a = ? and b = 'x'" with args ["5"] maps a to 5
            // and b to x.
            for (conditionStr in selection.split(" and ", " or ", ignoreCase = true)) {
                val pair = conditionStr.split("=")
                if (pair.size == 2) {
                    val key = pair[0].trim()
                    if (key.isNotEmpty()) {
                        val valStr = pair[1].trim()
                        if (valStr == "?") {
                            // Each ? takes the next selectionArgs entry in order; once they run
                            // out, the condition is dropped with a warning.
                            if (selectionArgs != null && argPos < selectionArgs.size) {
                                conditions[key] = selectionArgs[argPos]
                                argPos++
                            } else
                                DataSdkLog.warnWithoutTag("IndexOutOfBoundsException: selectionArgs is null or argPos is out of range, argPos: $argPos, size: ${selectionArgs?.size}")
                        } else {
                            conditions[key] = valStr.removeSurrounding("'")
                        }
                    }
                } else {
                    // Conditions that are not one key=value pair still advance argPos by their ?
                    // count, keeping later placeholders aligned with their args.
                    argPos += conditionStr.count { it == '?' }
                }
            }
        }
    }

    fun getCondition(key: String): String? = conditions[key]
}
