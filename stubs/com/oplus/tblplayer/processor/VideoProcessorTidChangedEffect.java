// Stand-in for the maker's TBL player video processor (com.oplus.tblplayer.processor.VideoProcessorTidChangedEffect).
package com.oplus.tblplayer.processor;

import com.oplus.tbl.exoplayer2.Effect;

/** Reports the id of the thread that processes video frames, whenever it changes. */
public final class VideoProcessorTidChangedEffect implements Effect {
    public interface VideoProcessorTidChangedListener {
        void onTidChanged(int tid);
    }

    public final VideoProcessorTidChangedListener listener;

    public VideoProcessorTidChangedEffect(VideoProcessorTidChangedListener listener) {
        this.listener = listener;
    }
}
