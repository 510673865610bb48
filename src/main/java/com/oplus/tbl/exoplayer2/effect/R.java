package com.oplus.tbl.exoplayer2.effect;

public final class R {
    private R() {
    }
}
