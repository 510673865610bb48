// Stand-in for the maker's TBL player (ExoPlayer fork) video effect type (com.oplus.tbl.exoplayer2.Effect).
package com.oplus.tbl.exoplayer2;

/** A video frame processing step the player applies. */
public interface Effect {
}
