package com.heytap.colorfulengine.wallpaper.services

import com.heytap.colorfulengine.wallpaper.CwpService

/**
 * Live wallpaper service for the "render_design" scene: CwpManager hands it a CwpEngineRenderDesign,
 * which renders the role scene that enableWallpaperExtension prepared.
 */
class RenderDesignWallpaperService : CwpService() {
    override fun onCreateEngine(): Engine = WallpaperEngine(applicationContext, "render_design")
}
