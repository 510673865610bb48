// Stand-in for the player SDK's TBLMediaMetadataRetriever (not served): hands on to android.media.MediaMetadataRetriever, whose keys it shares.
package com.oplus.tblplayer.retriever;

import android.media.MediaMetadataRetriever;

import java.io.FileDescriptor;
import java.io.IOException;

public class TBLMediaMetadataRetriever {
    private final MediaMetadataRetriever retriever = new MediaMetadataRetriever();

    public void setDataSource(FileDescriptor fd) {
        retriever.setDataSource(fd);
    }

    public void setDataSource(FileDescriptor fd, long offset, long length) {
        retriever.setDataSource(fd, offset, length);
    }

    public String extractMetadata(int keyCode) {
        return retriever.extractMetadata(keyCode);
    }

    public void release() throws IOException {
        retriever.release();
    }
}
