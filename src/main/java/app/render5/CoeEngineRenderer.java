package app.render5;

import android.content.Context;

import com.oplus.vfxsdk.naive.COEEngine;

import media.texture.FrameSource;

/**
 * The buffered frame renderer that feeds a COE engine: decoded video frames are paced and cached by
 * BufferedFrameRenderer at the video's resolution, and its listener binds each cached frame to the
 * engine that this builder names.
 */
public final class CoeEngineRenderer {
    private CoeEngineRenderer() {
    }

    public static class Builder extends BufferedFrameRenderer.Builder {
        private COEEngine engine;

        public Builder() {
        }

        /** The engine the frames are drawn into. */
        public Builder setEngine(COEEngine engine) {
            this.engine = engine;
            return this;
        }

        public COEEngine getEngine() {
            return engine;
        }

        public Builder setResolution(int width, int height) {
            setTextureSize(width, height);
            return this;
        }

        @Override
        public Builder setContext(Context context) {
            super.setContext(context);
            return this;
        }

        @Override
        public Builder setBufferSize(int size) {
            super.setBufferSize(size);
            return this;
        }

        @Override
        public Builder setAutoStart(boolean autoStart) {
            super.setAutoStart(autoStart);
            return this;
        }

        @Override
        public Builder setPacingMode(FrameSource.PacingMode mode) {
            super.setPacingMode(mode);
            return this;
        }

        @Override
        public Builder setDropLate(boolean dropLate) {
            super.setDropLate(dropLate);
            return this;
        }

        @Override
        public Builder setLabel(String label) {
            super.setLabel(label);
            return this;
        }
    }
}
