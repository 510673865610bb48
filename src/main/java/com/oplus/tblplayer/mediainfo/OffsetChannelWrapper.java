/*
 * Presents a window of another SeekableByteChannel, from a start offset and optionally bounded by
 * a length, as a channel of its own. The constructor seeks the inner channel to the start offset.
 * position(long) adds that offset to every seek, read clips the caller's buffer so no byte past
 * the window end is delivered, and size reports the window length. The inner channel's position is
 * the only cursor, since position() returns zero. Closing closes the inner channel, while writing
 * and truncation do nothing.
 */
package com.oplus.tblplayer.mediainfo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;

public class OffsetChannelWrapper implements SeekableByteChannel {
    private SeekableByteChannel mChannel;
    private long mLength;
    private long mStartOffset;

    public OffsetChannelWrapper(SeekableByteChannel seekableByteChannel, long startOffset, long length) throws IOException {
        if (seekableByteChannel != null) {
            this.mChannel = seekableByteChannel;
            this.mStartOffset = startOffset;
            this.mLength = length;
            // A start offset equal to the inner size is accepted and gives an empty window, but a
            // negative offset or one beyond the end is rejected.
            if (startOffset >= 0 && seekableByteChannel.size() >= this.mStartOffset) {
                this.mChannel.position(this.mStartOffset);
                return;
            }
            throw new IOException("Start offset is invalid.");
        }
        throw new IOException("Input channel is null.");
    }

    // A non-positive or maximal length means the view extends to the end of the channel.
    private boolean isLengthInvalid() {
        long length = this.mLength;
        return length <= 0 || length == Long.MAX_VALUE;
    }

    @Override
    public void close() throws IOException {
        this.mChannel.close();
        this.mChannel = null;
        this.mStartOffset = 0L;
        this.mLength = 0L;
    }

    @Override
    public long position() {
        return 0L;
    }

    @Override
    public SeekableByteChannel position(long newPosition) throws IOException {
        if (this.mChannel != null) {
            long absolutePosition = this.mStartOffset + newPosition;
            if (!isLengthInvalid()) {
                // In a bounded window the check is made against the window length: with offset 100
                // and length 50, position 49 maps to inner 149, while position 50 throws.
                if (newPosition >= this.mLength) {
                    throw new IOException("New position is invalid.");
                }
            } else if (absolutePosition >= this.mChannel.size()) {
                throw new IOException("New position is invalid.");
            }
            this.mChannel.position(absolutePosition);
            return this;
        }
        throw new IOException("Input stream has closed.");
    }

    @Override
    public boolean isOpen() {
        SeekableByteChannel seekableByteChannel = this.mChannel;
        return seekableByteChannel != null && seekableByteChannel.isOpen();
    }

    @Override
    public int read(ByteBuffer byteBuffer) throws IOException {
        SeekableByteChannel seekableByteChannel = this.mChannel;
        if (seekableByteChannel != null) {
            if (!isLengthInvalid()) {
                // Bytes left are measured from the inner cursor, so with offset 100, length 50 and
                // the inner cursor at 130, 20 bytes remain and a 64-byte request gets its limit
                // lowered to position plus 20.
                long remaining = this.mStartOffset + this.mLength - seekableByteChannel.position();
                if (remaining <= 0) {
                    return -1;
                }
                if (byteBuffer.remaining() > remaining) {
                    int oldLimit = byteBuffer.limit();
                    // The cast cannot overflow because remaining is smaller than the buffer's int
                    // remaining count.
                    byteBuffer.limit(byteBuffer.position() + (int) remaining);
                    try {
                        return seekableByteChannel.read(byteBuffer);
                    } finally {
                        // Restoring the old limit leaves the caller's buffer as it was except for
                        // the bytes read and the advanced position.
                        byteBuffer.limit(oldLimit);
                    }
                }
            }
            return seekableByteChannel.read(byteBuffer);
        }
        throw new IOException("Input stream has closed.");
    }

    @Override
    public long size() throws IOException {
        if (isLengthInvalid()) {
            // With no usable length the window runs to the end of the inner channel, so its size
            // is the inner size minus the start offset.
            return this.mChannel.size() - this.mStartOffset;
        }
        return this.mLength;
    }

    @Override
    public SeekableByteChannel truncate(long size) {
        return null;
    }

    @Override
    public int write(ByteBuffer byteBuffer) {
        return 0;
    }
}
