/*
 * Base activity that shows a dialog built by a subclass, finishes itself when that dialog is
 * dismissed, and marks the panel as shown in preferences the subclass supplies. On destroy it ends
 * the whole process unless the dialog reports a pending permission request.
 */
package com.heytap.colorfulengine.introductionPanel

import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.common.LogUtils
import dialog.IntroductionDialog
import kotlin.system.exitProcess

abstract class IntroductionPanelActivity : AppCompatActivity() {

    private lateinit var introductionPanel: IntroductionDialog

    abstract fun createIntroductionPanel(): IntroductionDialog
    abstract fun getPanelPreferences(): SharedPreferences

    /**
     * Fits the dismiss listener signature: closing the panel finishes the activity, which leads on
     * to onDestroy.
     */
    private fun finishOnDismiss(dialog: DialogInterface) = finish()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        com.garberex.appcompat.theme.a_2.i().b(this)
        val introductionPanelLocal = createIntroductionPanel()
        introductionPanelLocal.show()
        introductionPanelLocal.setOnDismissListener(::finishOnDismiss)
        val panelPreferences = getPanelPreferences()
        val editor = panelPreferences.edit()
        if (editor == null) {
            LogUtils.error(TAG, "sp can't edit.")
        } else {
            // Written on every creation, so the flag stays true once the panel has been opened;
            // apply() saves asynchronously.
            editor.putBoolean("has_shown_introduction_panel", true)
            editor.apply()
        }
        // onDestroy reads this field, so it has to be set before the activity is destroyed.
        introductionPanel = introductionPanelLocal
    }

    override fun onDestroy() {
        super.onDestroy()
        LogUtils.debug(
            TAG, "onDestroy: isRequestPermission = ${introductionPanel.isRequestPermission()}"
        )
        // Terminate the process unless the panel is waiting on a permission request.
        if (!introductionPanel.isRequestPermission()) {
            exitProcess(0)
        }
    }

    companion object {
        private const val TAG = "IntroductionPanelActivity"
    }
}
