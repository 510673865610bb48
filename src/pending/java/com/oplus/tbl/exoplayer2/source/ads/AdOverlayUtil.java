/*
 * Turns an ad view provider's overlay views into a list of AdsLoader.OverlayInfo entries, each
 * built from one view with the constant 0 as its second argument.
 */
package com.oplus.tbl.exoplayer2.source.ads;

import android.view.View;

import b5.ReportUtil;

import java.util.List;

public final class AdOverlayUtil {
    public static List getAdOverlayInfos(AdsLoader.AdViewProvider adViewProvider) {
        ReportUtil.ListBuilder builder = new ReportUtil.ListBuilder<>();
        for (View view : adViewProvider.getAdOverlayViews()) {
            builder.add(new AdsLoader.OverlayInfo(view, 0));
        }
        return builder.build();
    }

    @Deprecated
    public static View[] getAdOverlayViewArray(AdsLoader.AdViewProvider adViewProvider) {
        // Returns an empty array whatever the provider holds, and the provider is not read at all.
        return new View[0];
    }
}
