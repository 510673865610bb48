/*
 * Gives six MediaSourceEventListener callbacks default bodies, each handing the call, together
 * with this listener and all of its arguments unchanged, to the matching static method of
 * MediaSourceEventDispatcher. The class is abstract and deprecated, and it keeps no state of its
 * own. A subclass inherits this forwarding for each of these callbacks and can override any one of
 * them to replace it.
 */
package com.oplus.tbl.exoplayer2.source;

import java.io.IOException;

@Deprecated
public abstract class DefaultMediaSourceEventListener implements MediaSourceEventListener {
    @Override
    public void onDownstreamFormatChanged(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
        // Passing this as the first argument lets the dispatcher call back into the same listener
        // instance, including any methods a subclass overrides.
        MediaSourceEventDispatcher.dispatchDownstreamFormatChanged(this, windowIndex, mediaPeriodId, mediaLoadData);
    }

    @Override
    public void onLoadCanceled(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        MediaSourceEventDispatcher.dispatchLoadCanceled(this, windowIndex, mediaPeriodId, loadEventInfo, mediaLoadData);
    }

    @Override
    public void onLoadCompleted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        MediaSourceEventDispatcher.dispatchLoadCompleted(this, windowIndex, mediaPeriodId, loadEventInfo, mediaLoadData);
    }

    @Override
    public void onLoadError(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException iOException, boolean wasCanceled) {
        // The load error is forwarded along with its IOException and the wasCanceled flag, exactly
        // as they were received.
        MediaSourceEventDispatcher.dispatchLoadError(this, windowIndex, mediaPeriodId, loadEventInfo, mediaLoadData, iOException, wasCanceled);
    }

    @Override
    public void onLoadStarted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        MediaSourceEventDispatcher.dispatchLoadStarted(this, windowIndex, mediaPeriodId, loadEventInfo, mediaLoadData);
    }

    @Override
    public void onUpstreamDiscarded(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
        MediaSourceEventDispatcher.dispatchUpstreamDiscarded(this, windowIndex, mediaPeriodId, mediaLoadData);
    }
}
