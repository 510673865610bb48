/*
 * ExtractorsFactory whose no-argument method returns FfmpegExtractor's extractor array, while the
 * URI-and-headers overload passes this factory, the URI and the map to ExtractorsFactoryUtil and
 * returns whatever that gives.
 */
package com.oplus.tblplayer.ffmpeg;

import android.net.Uri;

import com.oplus.tbl.exoplayer2.extractor.Extractor;
import com.oplus.tbl.exoplayer2.extractor.ExtractorsFactory;
import com.oplus.tbl.exoplayer2.extractor.ExtractorsFactoryUtil;

import java.util.Map;

public final class FfmpegExtractorsFactory implements ExtractorsFactory {
    @Override // com.oplus.tbl.exoplayer2.extractor.ExtractorsFactory
    public final Extractor[] createExtractors() {
        return FfmpegExtractor.createExtractorArray();
    }

    @Override // com.oplus.tbl.exoplayer2.extractor.ExtractorsFactory
    public Extractor[] createExtractors(Uri uri, Map map) {
        return ExtractorsFactoryUtil.createExtractors(this, uri, map);
    }
}
