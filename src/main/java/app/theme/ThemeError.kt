/*
 * Carries a report type and log level plus mutable message, extras and hint; only type and level
 * count for equality.
 */
package app.theme

class ThemeError(
    val type: ReportType,
    val level: LogLevel,
) {
    var message: String? = null
    var extras: Map<String, String>? = null
    var hint: String? = null

    /**
     * Errors differing only in message, extras or hint compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ThemeError) return false
        if (type != other.type) return false
        if (level != other.level) return false

        return true
    }

    /**
     * Hashes the same fields equals compares.
     */
    override fun hashCode(): Int {
        var result = type.hashCode()
        result = 31 * result + level.hashCode()
        return result
    }

    override fun toString(): String = "ThemeErr(type=$type, level=$level)"
}
