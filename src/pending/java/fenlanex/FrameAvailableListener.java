/*
 * Relays SurfaceTexture frame-available callbacks to VideoPlayer.notifyFrame, together with the
 * player stored at construction.
 */
package fenlanex;

import android.graphics.SurfaceTexture;

public final class FrameAvailableListener implements SurfaceTexture.OnFrameAvailableListener {
    public final VideoPlayer player;

    public FrameAvailableListener(VideoPlayer.OnFrameProgressListener listener, VideoPlayer player) {
        this.player = player;
    }

    @Override
    public final void onFrameAvailable(SurfaceTexture surfaceTexture) {
        VideoPlayer.notifyFrame(null, player, surfaceTexture);
    }
}
