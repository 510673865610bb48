/*
 * Mutable holder for one widget action's outcome. Every field has a default (0, false, empty
 * string, or true for result and shouldSendBroadCast), so callers set only the fields that apply.
 */
package app.widget2

/**
 * 这是描述[Widget]处理等结果的类
 */
class WidgetActionResult {

    var appWidgetId = 0
    var needFinishAllActivity = false

    /**
     * 用以关联消息
     */
    var uniqueKey = ""

    /**
     * 是否查询成功
     */
    var result = true

    /**
     * 失败时候的reason
     */
    var failReason = ""

    /**
     * 查询到的信息
     */
    var msg = ""

    var entryName = ""

    var imgId = ""

    var filePath = ""

    var dataFilePath = ""

    /**
     * 是否发送广播
     */
    var shouldSendBroadCast = true

    /**
     * Lists every field for logging, beginning with uniqueKey, result and failReason rather than
     * following declaration order.
     */
    override fun toString(): String {
        return "uniqueKey=$uniqueKey, result=$result, failReason=$failReason" +
            " ,appWidgetId=$appWidgetId , needFinishAllActivity=$needFinishAllActivity," +
            " msg=$msg, entryName=$entryName, imgId=$imgId, filePath=$filePath, " +
            "dataFilePath=$dataFilePath" +
            " shouldSendBroadCast=$shouldSendBroadCast"
    }
}
