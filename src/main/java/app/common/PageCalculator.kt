/*
 * Maps a horizontal scroll fraction to a page index, where each page's width is a fraction of the
 * whole, and reports index changes through a callback. setPageCount stores the field that
 * updatePageSize divides by.
 */
package app.common

import kotlin.math.ceil
import kotlin.math.roundToInt

class PageCalculator {

    companion object

    private var pageCount = 4
    var pageSize = 0f
        private set

    /**
     * 计算当前页索引
     */
    fun computePageIndex(currentX: Float, pageSize: Float): Int {
        // The fraction is multiplied by ceil(1/pageSize) and rounded; e.g. currentX 0.5 with
        // pageSize 0.25 gives 0.5*4 = index 2.
        return (currentX * ceil(1.0f / pageSize).toInt()).roundToInt()
    }

    /**
     * 当前分页数
     */
    fun computePageCount(pageSize: Float): Int {
        // E.g. pageSize 0.25 gives ceil(4)+1 = 5.
        return ceil(1.0f / pageSize).toInt() + 1
    }

    /**
     * 计算当前页索引，如果页码变化，触发滑动变化回调
     * @param pageChangedCallback 变化回调
     * @param pageIndex 当前页码
     * @param currentX 当前所在页
     * @param pageSize 页面大小
     */
    fun updatePageIndex(
        pageChangedCallback: (Int) -> Unit,
        pageIndex: Int,
        currentX: Float,
        pageSize: Float
    ): Int {
        val index = computePageIndex(currentX, pageSize)
        // The callback fires only on a change; the caller must keep the returned value as the next
        // pageIndex.
        if (pageIndex != index) {
            pageChangedCallback(index)
            return index
        }
        return pageIndex
    }

    /**
     * 设置分页数(减一，最小为1)
     */
    @JvmName("setPageCountLessOne")
    fun setPageCount(count: Int) {
        // E.g. count 5 stores 4; count 0 or 1 stores 1.
        pageCount = (count - 1).coerceAtLeast(1)
    }

    /**
     * 计算当前页面大小
     */
    fun updatePageSize(portraitCount: Float, pageCount: Float) {
        // The parameter pageCount is a fraction, not the field; e.g. 0.25 rounds to 4, and with
        // the field at 4 the ratio is 1, so pageSize equals portraitCount. Ratios above 1 are
        // capped at 1.
        val realPages = (1.0f / pageCount).roundToInt() * 1.0f
        val ratio = realPages / this.pageCount
        pageSize = portraitCount * ratio.coerceAtMost(1.0f)
    }
}
