/*
 * Holds a resource's directory, file name and format as a BaseResourceLoader whose JSON and XML
 * parse hooks do nothing.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.oneshotwallpaper

import com.heytap.colorfulengine.wallpaper.BaseResourceLoader
import java.io.InputStream

class ParamsBean(
    val dir: String,
    val fileName: String,
    val fileFormat: String
) : BaseResourceLoader() {

    override fun parseJSON(inputStream: InputStream) {
    }

    override fun parseXML(inputStream: InputStream) {
    }
}
