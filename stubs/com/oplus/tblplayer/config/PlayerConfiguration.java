// Stand-in for the maker's TBL video player SDK (com.oplus.tblplayer.config.PlayerConfiguration): renderer and extractor choices.
package com.oplus.tblplayer.config;

public class PlayerConfiguration {
    public final int rendererMode;
    public final int extractorMode;
    public final boolean videoEffectModeEnabled;

    private PlayerConfiguration(Builder builder) {
        rendererMode = builder.rendererMode;
        extractorMode = builder.extractorMode;
        videoEffectModeEnabled = builder.videoEffectModeEnabled;
    }

    public static class Builder {
        private int rendererMode;
        private int extractorMode;
        private boolean videoEffectModeEnabled;

        public Builder setRendererMode(int mode) {
            rendererMode = mode;
            return this;
        }

        public Builder setExtractorMode(int mode) {
            extractorMode = mode;
            return this;
        }

        public Builder setVideoEffectModeEnabled(boolean enabled) {
            videoEffectModeEnabled = enabled;
            return this;
        }

        public PlayerConfiguration build() {
            return new PlayerConfiguration(this);
        }
    }
}
