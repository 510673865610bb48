// Stand-in for the maker's TBL player configuration (com.oplus.tblplayer, not served).
package com.oplus.tblplayer.config

class PlayerConfiguration private constructor(val rendererMode: Int, val extractorMode: Int) {
    class Builder {
        private var rendererMode = 0
        private var extractorMode = 0

        fun setRendererMode(mode: Int) = apply { rendererMode = mode }

        fun setExtractorMode(mode: Int) = apply { extractorMode = mode }

        fun build() = PlayerConfiguration(rendererMode, extractorMode)
    }
}
