/*
 * Turns a widget cell-size string plus a column index and a row index into a CellSize. Each
 * resolve method picks one SizeConfig table using AppUtils.isTablet(),
 * AppUtils.isLauncherVersionSupported() and PhoneProperty.getColorOsVersion(). It then looks up a
 * four-entry array by column index and another by row index, and picks one slot of each based on
 * the string. The create methods build new SparseArrays on every call and keep no state. The only
 * shared data are the two default arrays.
 */
package com.heytap.widgetengine.home

import android.content.Context
import android.util.SparseArray
import com.heytap.widgetengine.util.AppUtils
import com.heytap.widgetengine.util.PhoneProperty
import app.datastore.CellSize

class HomeCellSizes {
    companion object {
        // 默认的尺寸配置
        private val defaultWidths: IntArray = intArrayOf(150, 318, 318, 318)
        /**
         * The two default arrays are used together whenever either table lacks the requested
         * index.
         */
        private val defaultHeights: IntArray = intArrayOf(150, 150, 350, 75)

        /**
         * Branch order matters. A tablet at version 37 or above wins even when the launcher check
         * would also pass, and the launcher check wins over every version test. For example, a
         * non-tablet without launcher support gets createApi30Config at version 32 and
         * createApi26Config at version 28.
         */
        fun resolveSize(context: Context, cellSize: String, columnIndex: Int, rowIndex: Int): CellSize {
            val apiLevel = PhoneProperty.getColorOsVersion()
            val isTabletWithApi37 = AppUtils.isTablet() && apiLevel >= 37
            
            val config = when {
                isTabletWithApi37 -> createApi37Config()
                AppUtils.isLauncherVersionSupported(context) -> createLargeScreenConfig()
                apiLevel >= 30 -> createApi30Config()
                apiLevel >= 26 -> createApi26Config()
                else -> createBaseConfig()
            }
            
            // Both lookups fall back to the defaults together when either one is missing
            val columnValues = config.cx.get(columnIndex)
            val rowValues = config.cy.get(rowIndex)
            val colSizes: IntArray
            val rowSizes: IntArray
            if (columnValues == null || rowValues == null) {
                colSizes = defaultWidths
                rowSizes = defaultHeights
            } else {
                colSizes = columnValues
                rowSizes = rowValues
            }
            
            // "w2_h2" reads slot 0, "w4_h2" slot 1 and "w4_h1" slot 3; every other string, unknown
            // ones included, reads slot 2. For example, with createBaseConfig, columnIndex 4 and
            // rowIndex 6, "w4_h2" gives CellSize(320, 177). With rowIndex 7 the row lookup misses,
            // so the defaults give CellSize(318, 150).
            return when (cellSize) {
                "w2_h2" -> CellSize(colSizes[0], rowSizes[0])
                "w4_h2" -> CellSize(colSizes[1], rowSizes[1])
                "w4_h1" -> CellSize(colSizes[3], rowSizes[3])
                else -> CellSize(colSizes[2], rowSizes[2])
            }
        }
        
        /**
         * Uses the same lookup as resolveSize but a different branch list. It has no version 30
         * step, so a version 32 device without launcher support gets createApi26Config here.
         * Tablets get createApi37GridConfig, and launcher-supported devices get
         * createLargeScreenApi26Config.
         */
        fun resolveSizeForGrid(context: Context, cellSize: String, columnIndex: Int, rowIndex: Int): CellSize {
            val apiLevel = PhoneProperty.getColorOsVersion()
            val isTabletWithApi37 = AppUtils.isTablet() && apiLevel >= 37
            
            val config = when {
                isTabletWithApi37 -> createApi37GridConfig()
                AppUtils.isLauncherVersionSupported(context) -> createLargeScreenApi26Config()
                apiLevel >= 26 -> createApi26Config()
                else -> createBaseConfig()
            }
            
            // Both lookups fall back to the defaults together when either one is missing
            val columnValues = config.cx.get(columnIndex)
            val rowValues = config.cy.get(rowIndex)
            val colSizes: IntArray
            val rowSizes: IntArray
            if (columnValues == null || rowValues == null) {
                colSizes = defaultWidths
                rowSizes = defaultHeights
            } else {
                colSizes = columnValues
                rowSizes = rowValues
            }
            
            return when (cellSize) {
                "w2_h2" -> CellSize(colSizes[0], rowSizes[0])
                "w4_h2" -> CellSize(colSizes[1], rowSizes[1])
                "w4_h1" -> CellSize(colSizes[3], rowSizes[3])
                else -> CellSize(colSizes[2], rowSizes[2])
            }
        }
        
        /**
         * Here, as in the other four phone tables, only column keys 3 to 5 and row keys 5 and 6
         * resolve; any other index falls back to the defaults.
         */
        fun createBaseConfig(): SizeConfig {
            val columnSizes = SparseArray<IntArray>().apply {
                put(3, intArrayOf(168, 320, 320, 320))
                put(4, intArrayOf(140, 320, 320, 320))
                put(5, intArrayOf(190, 320, 320, 320))
            }
            
            val rowSizes = SparseArray<IntArray>().apply {
                put(5, intArrayOf(172, 216, 332, 104))
                put(6, intArrayOf(153, 177, 371, 84))
            }
            
            return SizeConfig(columnSizes, rowSizes)
        }
        
        fun createApi26Config(): SizeConfig {
            val columnSizes = SparseArray<IntArray>().apply {
                put(3, intArrayOf(212, 320, 320, 320))
                put(4, intArrayOf(156, 320, 320, 320))
                put(5, intArrayOf(194, 320, 320, 320))
            }
            
            val rowSizes = SparseArray<IntArray>().apply {
                put(5, intArrayOf(171, 213, 327, 104))
                put(6, intArrayOf(151, 175, 365, 84))
            }
            
            return SizeConfig(columnSizes, rowSizes)
        }
        
        fun createApi30Config(): SizeConfig {
            val columnSizes = SparseArray<IntArray>().apply {
                put(3, intArrayOf(193, 308, 308, 308))
                put(4, intArrayOf(148, 316, 316, 316))
                put(5, intArrayOf(128, 334, 334, 334))
            }
            
            val rowSizes = SparseArray<IntArray>().apply {
                put(5, intArrayOf(160, 160, 380, 105))
                put(6, intArrayOf(144, 144, 332, 89))
            }
            
            return SizeConfig(columnSizes, rowSizes)
        }
        
        /**
         * The column table is the same as in createApi30Config. Only the key 6 row differs, with
         * 148 instead of 144 in slots 0 and 1.
         */
        fun createLargeScreenConfig(): SizeConfig {
            val columnSizes = SparseArray<IntArray>().apply {
                put(3, intArrayOf(193, 308, 308, 308))
                put(4, intArrayOf(148, 316, 316, 316))
                put(5, intArrayOf(128, 334, 334, 334))
            }
            
            val rowSizes = SparseArray<IntArray>().apply {
                put(5, intArrayOf(160, 160, 380, 105))
                put(6, intArrayOf(148, 148, 332, 89))
            }
            
            return SizeConfig(columnSizes, rowSizes)
        }
        
        /**
         * The numbers match createApi26Config except for the key 4 column and the key 6 row. For
         * example, "w4_h2" with columnIndex 4 and rowIndex 6 gives CellSize(353, 165).
         */
        fun createLargeScreenApi26Config(): SizeConfig {
            val columnSizes = SparseArray<IntArray>().apply {
                put(3, intArrayOf(212, 320, 320, 320))
                put(4, intArrayOf(148, 320+33, 320, 320))
                put(5, intArrayOf(194, 320, 320, 320))
            }
            
            val rowSizes = SparseArray<IntArray>().apply {
                put(5, intArrayOf(171, 213, 327, 104))
                put(6, intArrayOf(148, 148+17, 365, 84))
            }
            
            return SizeConfig(columnSizes, rowSizes)
        }
        
        /**
         * Keys 6 and 10 hold identical arrays in both tables, so either index gives the same
         * result.
         */
        fun createApi37GridConfig(): SizeConfig {
            val columnSizes = SparseArray<IntArray>().apply {
                put(6, intArrayOf(150, 336, 336, 336))
                put(10, intArrayOf(150, 336, 336, 336))
            }
            
            val rowSizes = SparseArray<IntArray>().apply {
                put(6, intArrayOf(150, 150, 336, 89))
                put(10, intArrayOf(150, 150, 336, 89))
            }
            
            return SizeConfig(columnSizes, rowSizes)
        }
        
        /**
         * Unlike the other tables, slot 2 is smaller than slot 1 here: 192 by 204. Slot 2 is the
         * one that unrecognised strings reach.
         */
        fun createApi37Config(): SizeConfig {
            val columnSizes = SparseArray<IntArray>().apply {
                put(6, intArrayOf(148, 316, 192, 316))
                put(10, intArrayOf(148, 316, 192, 316))
            }
            
            val rowSizes = SparseArray<IntArray>().apply {
                put(6, intArrayOf(148, 148, 204, 89))
                put(10, intArrayOf(148, 148, 204, 89))
            }
            
            return SizeConfig(columnSizes, rowSizes)
        }
        
        /**
         * cx is looked up by columnIndex and gives the first CellSize argument; cy is looked up by
         * rowIndex and gives the second. Each array needs at least four entries, because the
         * resolve methods read slots 0 to 3 without bounds checks.
         */
        data class SizeConfig(
            val cx: SparseArray<IntArray>,
            val cy: SparseArray<IntArray>
        )
    }
}
