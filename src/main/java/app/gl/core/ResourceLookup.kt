package app.gl.core

/**
 * Finds a GL resource of one kind by its unique name; null when no resource of that kind has it.
 */
interface ResourceLookup<T> {
    operator fun get(key: String): T?
}
