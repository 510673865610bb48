/*
 * Holds the location of a wallpaper script. Once initData gets a context, it builds an EngineCore,
 * parses the file at dir plus separator plus fileName, and exposes the parsed variables and
 * commands. JSON and XML parsing from BaseResourceLoader do nothing here. Pause, resume and
 * destroy are passed to the core and have no effect before initData.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.ripplewallpaper

import android.content.Context
import app.common.FileUtils
import app.common.LogUtils
import app.common.StatisticsUtils
import app.variable.VariableManager
import com.heytap.colorfulengine.wallpaper.BaseResourceLoader
import engine.EngineCore
import command.ExternalCommand
import java.io.File
import java.io.InputStream

class ParamsBean(
    val dir: String,
    val fileName: String,
    val fileFormat: String,
) : BaseResourceLoader() {
    companion object {
        private const val TAG = "ripplewallpaper.ParamsBean"
    }

    private var coreImp: EngineCore? = null

    var externalCommand: ExternalCommand? = null
    var variableManager: VariableManager? = null

    override fun parseJSON(stream: InputStream?) {
    }

    override fun parseXML(stream: InputStream?) {
    }

    private fun parseScript() {
        coreImp?.let {
            val filePath = dir + File.separatorChar + fileName
            // A missing file is reported to statistics, and parseFile is still called on the same
            // path.
            if (!FileUtils.fileExists(filePath)) {
                StatisticsUtils.reportResourceNotFound(TAG, filePath, "script_not_found")
            }
            it.parseFile(filePath)
            variableManager = it.variables
            externalCommand = it.commands
            LogUtils.debug(
                TAG,
                "finish parsed: ${it.variables.getValue("finalVideo")}, " +
                        "command: $externalCommand, filePath = $filePath"
            )
        }
    }

    fun initData(context: Context) {
        // Each call creates a new core and parses again, replacing the variables and commands.
        coreImp = EngineCore(context)
        parseScript()
    }


    fun onDestroy() {
        coreImp?.onDestroy()
    }

    fun onPause() {
        coreImp?.onPause()
    }

    fun onResume() {
        coreImp?.onResume()
    }

}
