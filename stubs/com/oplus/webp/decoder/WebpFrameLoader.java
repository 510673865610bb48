// Stand-in for the maker's animated WebP decoder (com.oplus.webp.decoder.WebpFrameLoader): here only the
// listener that WebpDrawable tells of each frame it shows.
package com.oplus.webp.decoder;

public class WebpFrameLoader {
    public interface EveryFrameListener {
        void onFrameReady();
    }
}
