/*
 * Holds one widget resource's ids, type, apply style and zip entry name as an immutable value.
 */
package com.heytap.widgetengine.home.model

/**
 * Omitted arguments give widgetId 0, calendarInfo "{}", an empty imgId and isInServerDataBase
 * true; equality compares all nine fields.
 */
data class WidgetResInfo(
    val widgetId: Int = 0,
    val resId: String,

    val resType: Int,

    val resUuid: String,

    val resApplyStyle: Int,

    val widgetZipEntryName: String,

    val calendarInfo: String = "{}",

    val imgId:String = "",

    val isInServerDataBase: Boolean = true
)
