/*
 * Holds the script location and, once initData runs, an EngineCore that parses the file at
 * dir/fileName. It exposes the parsed variables and commands to CwpEngineImp. Pause, resume and
 * destroy are forwarded to the core, and they do nothing until initData has created it.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.stickwallpaper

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
    @Suppress("WeakerAccess")
    val fileFormat: String
) : BaseResourceLoader() {

    var variableManager: VariableManager? = null
    var externalCommand: ExternalCommand? = null

    private var coreImp: EngineCore? = null

    private fun parseScript() {
        coreImp?.let { core ->
            val filePath = dir + File.separatorChar + fileName
            // A missing file is only reported; parseFile is still called with the same path.
            if (!FileUtils.fileExists(filePath)) {
                StatisticsUtils.reportResourceNotFound(TAG, filePath, "script_not_found")
            }
            core.parseFile(filePath)

            // These two fields stay null until parsing has run. CwpEngineImp null-checks
            // variableManager for that reason.
            variableManager = core.variables
            externalCommand = core.commands

            LogUtils.debug(
                TAG, "finish parsed: ${core.variables.getValue("finalVideo")}," +
                    " command: $externalCommand, filePath = $filePath",
            )
        }
    }

    override fun parseXML(stream: InputStream?) {

    }

    override fun parseJSON(stream: InputStream?) {

    }

    /**
     * Each call creates a new EngineCore and reparses, replacing variableManager and
     * externalCommand.
     */
    fun initData(context: Context) {
        coreImp = EngineCore(context)
        parseScript()
    }

    fun onPause() {
        coreImp?.onPause()
    }

    fun onResume() {
        coreImp?.onResume()
    }

    fun onDestroy() {
        coreImp?.onDestroy()
    }

    companion object {
        private const val TAG = "StickBean"
    }
}
