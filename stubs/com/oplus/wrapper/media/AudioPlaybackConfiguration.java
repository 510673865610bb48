// Stand-in for the device maker's system-API wrapper (com.oplus.wrapper.media.AudioPlaybackConfiguration,
// part of its ROM): hands on to the wrapped android.media.AudioPlaybackConfiguration.
package com.oplus.wrapper.media;

public class AudioPlaybackConfiguration {
    private final android.media.AudioPlaybackConfiguration configuration;

    public AudioPlaybackConfiguration(android.media.AudioPlaybackConfiguration configuration) {
        this.configuration = configuration;
    }

    public boolean isActive() {
        return configuration.isActive();
    }
}
