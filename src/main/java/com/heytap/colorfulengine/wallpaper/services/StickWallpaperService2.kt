package com.heytap.colorfulengine.wallpaper.services

/**
 * A second stick component, so that a new stick wallpaper replaces the running one.
 */
class StickWallpaperService2 : StickWallpaperService()
