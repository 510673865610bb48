/*
 * Weather introduction panel that also plays a looping bundled video inside the dialog. Building
 * the dialog finds its placeholder image and video view and registers a surface callback. When a
 * surface exists, that callback creates one MediaPlayer, prepares it and starts it, and it reuses
 * the same player for later surfaces. The placeholder is hidden once the first frame renders, and
 * the player is paused when the surface goes away and released on destroy.
 */
package com.heytap.colorfulengine.introductionPanel

import android.Manifest
import android.content.SharedPreferences
import android.media.MediaPlayer
import android.net.Uri
import android.view.SurfaceHolder
import android.view.View
import android.widget.ImageView
import app.common.AppUtils
import dialog.IntroductionDialog
import com.heytap.colorfulengine.R

class WeatherIntroductionPanelActivity : IntroductionPanelActivity() {
    private lateinit var introductionPanelVideoView: IntroductionPanelVideoView
    private lateinit var introductionPanelImage: ImageView
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Set in createIntroductionPanel before the surface callback is registered, so surfaceCreated
     * reads the resource URI and not the empty default.
     */
    private var videoUri = ""

    override fun createIntroductionPanel(): IntroductionDialog {
        val title = getString(R.string.weather_introduction_panel_title)
        val description = getString(R.string.weather_introduction_panel_description)
        val permissions = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION)
        val panel = IntroductionDialog(
            this, R.drawable.weather_introduction_panel_image_src, title, description, permissions
        )
        // Raw resource URI built from the scheme, the package name and the resource id.
        videoUri =
            "android.resource://" + packageName + "/" + com.heytap.colorfulengine.R.raw.test_video

        introductionPanelImage = panel.contentView.requireViewById(R.id.introduction_panel_img)
        introductionPanelVideoView =
            panel.contentView.requireViewById(R.id.introduction_panel_video_view)
        introductionPanelVideoView.visibility = View.VISIBLE
        // Playback waits for this callback because the player needs a surface to draw on.
        introductionPanelVideoView.holder.addCallback(SurfaceCallback())
        return panel
    }

    override fun getPanelPreferences(): SharedPreferences =
        AppUtils.getSharedPreferences(this, "sp_name_weather", MODE_MULTI_PROCESS)

    override fun onDestroy() {
        super.onDestroy()
        // The player is released only here; the surface callback only pauses it.
        mediaPlayer?.release()
    }

    inner class SurfaceCallback : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) {
            // The first surface builds and starts the player. Later surfaces only reattach it and
            // resume from where surfaceDestroyed paused it.
            if (mediaPlayer == null) {
                mediaPlayer = MediaPlayer()
                mediaPlayer?.let {
                    mediaPlayer?.reset()
                    mediaPlayer?.setDataSource(this@WeatherIntroductionPanelActivity, Uri.parse(videoUri))
                    mediaPlayer?.isLooping = true
                    mediaPlayer?.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING)
                    mediaPlayer?.setOnPreparedListener(preparedListener)
                    mediaPlayer?.setDisplay(holder)
                    // prepare() blocks until the player is ready, so start() can follow directly.
                    mediaPlayer?.prepare()
                    mediaPlayer?.start()
                }
            } else {
                mediaPlayer?.setDisplay(holder)
                mediaPlayer?.start()
            }
        }

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

        override fun surfaceDestroyed(holder: SurfaceHolder) {
            // Pausing keeps the player and its position, so that a new surface can resume
            // playback.
            mediaPlayer?.pause()
        }
    }

    // Hides the placeholder image once the first video frame is rendered.
    private val preparedListener = MediaPlayer.OnPreparedListener {
        // The info listener returns true for every event, which marks each one as handled.
        mediaPlayer?.setOnInfoListener { _, what, _ ->
            if (MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START == what) {
                introductionPanelImage.visibility = View.GONE
            }
            true
        }
    }

    companion object;
}
