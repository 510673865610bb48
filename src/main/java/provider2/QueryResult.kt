/*
 * Carries the outcome of a content query: a cursor on success, otherwise a numeric code and
 * message, with code 0 meaning success. The factory methods choose the code: 1000 generic, 1001
 * empty or null, 1002 bad uri, 1003 provider not found, 1004 no permission, 1005 bad selection,
 * 1006 timeout.
 */
package provider2

import android.database.Cursor

class QueryResult {
  var cursor: Cursor? = null
    private set
  var code: Int = 0
    private set
  var message: String = ""
    private set

  val isSuccess: Boolean
    get() = code == 0

  override fun toString(): String {
    return "Result(cursor=$cursor, code=$code, message='$message')"
  }

  companion object ResultFactory {
    fun failure(message: String = "result is empty"): QueryResult {
      return create(1001, message)
    }

    fun create(code: Int, message: String): QueryResult {
      return QueryResult().also {
        it.code = code
        it.message = message
      }
    }

    fun invalidSelection(selection: String?, args: Array<out String>?): QueryResult {
      return create(1005, "invalid query selection! selection: $selection, args: $args")
    }

    fun invalidUri(uri: String): QueryResult {
      return create(1002, "invalid uri: $uri")
    }

    fun noPermission(permission: String): QueryResult {
      return create(1004, "has no permission! permission=$permission")
    }

    fun providerNotFound(uri: String): QueryResult {
      return create(1003, "provider not found! uri=$uri")
    }

    /**
     * A prefix of "load" gives "load query timeout!", and a null prefix gives just "query
     * timeout!".
     */
    fun queryTimeout(prefix: String?): QueryResult {
      return create(1006, prefix?.plus(" query timeout!") ?: "query timeout!")
    }

    fun generic(message: String): QueryResult {
      return create(1000, message)
    }

    /**
     * A cursor with rows is handed to the result and left open. An empty cursor is closed here,
     * with any close error ignored, and both the empty and the null case give code 1001.
     */
    fun fromCursor(cursor: Cursor?): QueryResult {
      cursor?.let {
        if (it.count > 0) {
          return QueryResult().apply {
            code = 0
            this.cursor = cursor
            this.message = "success!"
          }
        }
        else {
          try {
            cursor.close()
          } catch (e: Exception) {
          }
          return failure("cursor is empty!")
        }
      }
      return failure("cursor is null!")
    }
  }
}
