/*
 * Stick introduction panel: it gives the base activity a dialog with its own image, title and
 * description that requests coarse location, and it keeps the shown flag in the stick preferences
 * file.
 */
package com.heytap.colorfulengine.introductionPanel

import android.Manifest
import android.content.SharedPreferences
import app.common.AppUtils
import dialog.IntroductionDialog
import com.heytap.colorfulengine.R

class StickIntroductionPanelActivity : IntroductionPanelActivity() {
    override fun createIntroductionPanel(): IntroductionDialog {
        val title = getString(R.string.stick_introduction_panel_title)
        val description = getString(R.string.stick_introduction_panel_description)
        // Coarse location is the only permission handed to the dialog.
        val permissions = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION)
        return IntroductionDialog(
            this, R.drawable.stick_introduction_panel_image_src, title, description, permissions
        )
    }

    override fun getPanelPreferences(): SharedPreferences =
        AppUtils.getSharedPreferences(this, "sp_name_stick", MODE_MULTI_PROCESS)

    companion object;
}
