package app.dataprovider

/**
 * @param packageName  应用包名
 * @param timeStamp    时间
 * @param foreground   前后台
 */
data class ExtraAppUsage(
    var packageName: String,
    var timeStamp: Long,
    var foreground: Int
)
