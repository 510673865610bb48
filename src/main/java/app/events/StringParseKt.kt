/*
 * Parses the string as an Int and returns 0 on any failure, such as "12a".
 */
package app.events

fun String.parseIntOrZero(): Int {
    return try {
        this.toInt()
    }catch (e: Throwable) {
        0
    }
}
