package video4;

import android.view.Surface;

import screeninfo.FoldScreenInfo;

public interface VideoRenderer2 {
    void start();

    void setListener(FoldScreenInfo listener);

    void onPosition(boolean skip, long ms);

    void setSurface(Surface surface, int cropX, int cropY, int width, boolean any);

    void setMute(boolean flag);

    void release();
}
