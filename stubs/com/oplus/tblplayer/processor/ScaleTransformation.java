// Stand-in for the maker's TBL player video processor (com.oplus.tblplayer.processor.ScaleTransformation).
package com.oplus.tblplayer.processor;

import com.oplus.tbl.exoplayer2.Effect;

/** Scales each frame about its centre. */
public final class ScaleTransformation implements Effect {
    public final float scaleX;
    public final float scaleY;

    private ScaleTransformation(float scaleX, float scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    public static final class Builder {
        private float scaleX = 1f;
        private float scaleY = 1f;

        public Builder setScale(float scaleX, float scaleY) {
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            return this;
        }

        public ScaleTransformation build() {
            return new ScaleTransformation(scaleX, scaleY);
        }
    }
}
