package lifecycle

/**
 * Something that holds resources (GL objects, buffers, listeners) until it is disposed.
 */
interface Disposable {
    fun dispose()
}
