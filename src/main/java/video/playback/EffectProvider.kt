package video.playback

import com.oplus.tbl.exoplayer2.Effect
import com.oplus.tblplayer.processor.VideoProcessorTidChangedEffect.VideoProcessorTidChangedListener

/**
 * The player effects a live-photo video is decoded with (EffectDecoder), handed to the player by
 * VideoRenderer2.
 */
interface EffectProvider {
    fun getEffects(): List<Effect>

    fun decode()

    fun setEffectKeys(effectKeys: List<String>)

    fun setTidChangedListener(tidChangedListener: VideoProcessorTidChangedListener?)
}
