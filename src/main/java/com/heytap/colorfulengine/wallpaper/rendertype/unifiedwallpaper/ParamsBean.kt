/*
 * Holds the directory, file name and format for CwpEngineImp, which passes dir to the UI engine
 * and only logs the other two; both parse hooks ignore their stream.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.unifiedwallpaper

import com.heytap.colorfulengine.wallpaper.BaseResourceLoader

import java.io.InputStream

class ParamsBean(val dir: String, val fileName: String, val fileFormat: String) :
    BaseResourceLoader() {

    override fun parseXML(stream: InputStream?) {
        // Do nothing.
    }

    override fun parseJSON(stream: InputStream?) {
        // Do nothing.
    }

    companion object {
        private const val TAG = "UIEngineBean"
    }
}
