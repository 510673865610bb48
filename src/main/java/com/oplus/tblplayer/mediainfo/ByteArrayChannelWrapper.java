/*
 * Adapts a ByteArrayInputStream to the read-only side of SeekableByteChannel. The constructor
 * marks the stream's current point and takes its available byte count as the channel size.
 * position(long) resets to that mark and skips forward, so every seek is absolute from the marked
 * point. Reads copy through a temporary array into the caller's buffer. The no-argument position()
 * returns zero rather than a real cursor, truncate and write do nothing, and after close both
 * reads and seeks throw.
 */
package com.oplus.tblplayer.mediainfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;

public class ByteArrayChannelWrapper implements SeekableByteChannel {
    private ByteArrayInputStream inputStream;
    private long size;

    public ByteArrayChannelWrapper(ByteArrayInputStream byteArrayInputStream) throws IOException {
        if (byteArrayInputStream == null) {
            throw new IOException("Input stream is null.");
        }
        this.inputStream = byteArrayInputStream;
        // The mark is the origin for every later seek, and size comes from available() at this
        // moment, so an already partly read stream exposes only its unread bytes, with position 0
        // at that point.
        byteArrayInputStream.mark(0);
        this.size = this.inputStream.available();
    }

    @Override
    public void close() throws IOException {
        this.inputStream.close();
        this.inputStream = null;
        this.size = 0L;
    }

    @Override
    public long position() {
        return 0L;
    }

    @Override
    public SeekableByteChannel position(long newPos) throws IOException {
        if (this.inputStream == null) {
            throw new IOException("Input stream has closed.");
        }
        this.inputStream.reset();
        // ByteArrayInputStream skips no further than its last byte and treats a negative count as
        // zero, so seeking past the size or to a negative position gives a short count and fails
        // here.
        if (this.inputStream.skip(newPos) == newPos) {
            return this;
        }
        throw new IOException("Byte array set position failed.");
    }

    @Override
    public boolean isOpen() {
        return this.inputStream != null;
    }

    @Override
    public int read(ByteBuffer byteBuffer) throws IOException {
        ByteArrayInputStream byteArrayInputStream = this.inputStream;
        if (byteArrayInputStream == null) {
            throw new IOException("Input stream has closed.");
        }
        byte[] bArr = new byte[byteBuffer.remaining()];
        // At end of data the stream returns -1, which passes straight through as the channel's
        // end-of-stream value, and nothing is copied into the buffer.
        int read = byteArrayInputStream.read(bArr);
        if (read > 0) {
            byteBuffer.put(bArr, 0, read);
        }
        return read;
    }

    @Override
    public long size() {
        return this.size;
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
