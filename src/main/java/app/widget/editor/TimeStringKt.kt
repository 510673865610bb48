/*
 * Joins time fields with fixed separators and parses the result into epoch milliseconds with a
 * SimpleDateFormat pattern.
 */
package app.widget.editor

import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat

fun parseTimestamp(timeText: String?, pattern: String?): Long {
    val format: DateFormat = SimpleDateFormat(pattern)
    return try {
        // On ParseException the result is 0L, so an unparseable text cannot be told apart from the
        // epoch.
        format.parse(timeText).time
    } catch (e: ParseException) {
        e.printStackTrace()
        0L
    }
}

fun List<String>.joinWithSeparators(): String {
    // The index is that of the element being appended, starting at 1. For example, [a,b,c,d,e,f,g]
    // gives "a-b-c@d:e:fg". An empty list throws.
    return this.reduceIndexed { i, acc, c ->
        "$acc${
            when (i) {
                in 0..2 -> "-"
                3 -> "@"
                in 4..5 -> ":"
                else -> ""
            }
        }${c}"
    }
}

fun List<String>.parseJoinedTime(format: String): Long {
    return parseTimestamp(joinWithSeparators(), format)
}
