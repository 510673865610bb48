/*
 * Reads and edits metadata in MP4 files: the creation time inside the movie header, and text from
 * "titl" and "lpex" boxes directly under moov. Each channel method locates moov through
 * AtomParser, loads the needed box into memory and closes the channel in a finally block, so a
 * channel serves one call only. The File and stream overloads open the source, wrap it as a
 * channel (optionally an OffsetChannelWrapper over a byte range), delegate, and then close the
 * source themselves, attaching any failure on close as a suppressed exception.
 */
package com.oplus.tblplayer.mediainfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class Mp4Util {
    private static final String TAG = "Mp4Util";

    public static long getCreationTime(SeekableByteChannel seekableByteChannel) throws IOException {
        // The finally block closes the channel on success as well as on failure, so callers must
        // not reuse it.
        try {
            Atom moov = AtomParser.getMoov(seekableByteChannel);
            if (moov == null) {
                throw new IOException("Failed to find moov box.");
            }
            ByteBuffer fetchBox = AtomParser.fetchBox(seekableByteChannel, moov);
            // mvhd is located by a raw byte search over the whole moov buffer instead of by
            // walking child boxes, so the first place those four bytes occur anywhere in moov is
            // taken.
            int sundaySearchStrByStr = NioUtil.sundaySearchStrByStr(NioUtil.toArray(fetchBox), NioUtil.getBytes("mvhd"));
            if (sundaySearchStrByStr >= 0) {
                ((Buffer) fetchBox).position(sundaySearchStrByStr + 1);
                // The version word is read from one byte past the search result, and the time
                // fields follow it at the buffer's new position.
                int parseFullAtomVersion = Atom.parseFullAtomVersion(fetchBox.getInt());
                if (parseFullAtomVersion == 0) {
                    long creationTime = TimeUtil.fromMovTime(fetchBox.getInt());
                    // The modification time follows the creation time; it is read but not used.
                    TimeUtil.fromMovTime(fetchBox.getInt());
                    return creationTime;
                }
                if (parseFullAtomVersion == 1) {
                    // Version 1 stores each time as a 64-bit field, and only its low 32 bits reach
                    // fromMovTime because of the int cast.
                    long creationTime = TimeUtil.fromMovTime((int) fetchBox.getLong());
                    TimeUtil.fromMovTime((int) fetchBox.getLong());
                    return creationTime;
                }
                throw new IOException("Unsupported version");
            }
            throw new IOException("Failed to find mvhd box.");
        } finally {
            NioUtil.closeQuietly(seekableByteChannel);
        }
    }

    public static String getLivePhotoExtension(SeekableByteChannel seekableByteChannel) throws IOException {
        try {
            Atom moov = AtomParser.getMoov(seekableByteChannel);
            if (moov == null) {
                throw new IOException("Failed to find moov box.");
            }
            // Only direct children of moov are searched, so an lpex box nested deeper is not
            // found.
            Atom findFirstAtom = AtomParser.findFirstAtom("lpex", AtomParser.getChildAtoms(seekableByteChannel, moov));
            if (findFirstAtom == null) {
                return null;
            }
            ByteBuffer fetchBox = AtomParser.fetchBox(seekableByteChannel, findFirstAtom);
            ((Buffer) fetchBox).position(findFirstAtom.getHeader().headerSize());
            // The body must begin with the 18-character marker that is compared below: an empty
            // read throws, a different marker gives null, and otherwise the rest of the body is
            // returned.
            String readString = NioUtil.readString(fetchBox, 18);
            if (StringUtil.isEmpty(readString)) {
                throw new IOException("Failed to find lpex data.");
            }
            if (!readString.equals("LivePhotoExtension")) {
                return null;
            }
            return NioUtil.readString(fetchBox, fetchBox.remaining());
        } finally {
            NioUtil.closeQuietly(seekableByteChannel);
        }
    }

    public static String getTitle(SeekableByteChannel seekableByteChannel) throws IOException {
        try {
            Atom moov = AtomParser.getMoov(seekableByteChannel);
            if (moov == null) {
                throw new IOException("Failed to find moov box.");
            }
            Atom findFirstAtom = AtomParser.findFirstAtom("titl", AtomParser.getChildAtoms(seekableByteChannel, moov));
            if (findFirstAtom == null) {
                return null;
            }
            ByteBuffer fetchBox = AtomParser.fetchBox(seekableByteChannel, findFirstAtom);
            ((Buffer) fetchBox).position(findFirstAtom.getHeader().headerSize());
            // The entire titl body is returned as one string.
            return NioUtil.readString(fetchBox, fetchBox.remaining());
        } finally {
            NioUtil.closeQuietly(seekableByteChannel);
        }
    }

    public static void modifyCreationTime(SeekableByteChannel seekableByteChannel, long time) throws IOException {
        ByteBuffer allocate;
        try {
            Atom moov = AtomParser.getMoov(seekableByteChannel);
            if (moov == null) {
                throw new IOException("Failed to find moov box.");
            }
            ByteBuffer fetchBox = AtomParser.fetchBox(seekableByteChannel, moov);
            int sundaySearchStrByStr = NioUtil.sundaySearchStrByStr(NioUtil.toArray(fetchBox), NioUtil.getBytes("mvhd"));
            if (sundaySearchStrByStr < 0) {
                throw new IOException("Failed to find mvhd box.");
            }
            // The index is relative to the moov buffer, which begins at moov's offset in the
            // channel, so adding that offset later gives the absolute file position.
            int versionPosition = sundaySearchStrByStr + 1;
            ((Buffer) fetchBox).position(versionPosition);
            int parseFullAtomVersion = Atom.parseFullAtomVersion(fetchBox.getInt());
            if (parseFullAtomVersion == 0) {
                // Version 0 gets two 4-byte fields, and both creation and modification time are
                // set to the same value.
                allocate = ByteBuffer.allocate(8);
                allocate.putInt(TimeUtil.toMovTime(time));
                allocate.putInt(TimeUtil.toMovTime(time));
            } else if (parseFullAtomVersion == 1) {
                // Version 1 gets two 8-byte fields holding the same converted time.
                allocate = ByteBuffer.allocate(16);
                allocate.putLong(TimeUtil.toMovTime(time));
                allocate.putLong(TimeUtil.toMovTime(time));
            } else {
                throw new IOException("Unsupported version");
            }
            ((Buffer) allocate).flip();
            // Overwrite creation and modification time right after the version field.
            seekableByteChannel.position(moov.getOffset() + versionPosition + 4L);
            // The new bytes overwrite the old fields in place, so the file size and box layout do
            // not change.
            seekableByteChannel.write(allocate);
        } finally {
            NioUtil.closeQuietly(seekableByteChannel);
        }
    }

    public static long getCreationTime(File file) throws IOException {
        long creationTime;
        FileInputStream fileInputStream = new FileInputStream(file);
        try {
            creationTime = getCreationTime(NioUtil.wrapFileChannel(fileInputStream));
            fileInputStream.close();
        } catch (Throwable th2) {
            try {
                fileInputStream.close();
            } catch (Throwable th3) {
                th2.addSuppressed(th3);
            }
            throw th2;
        }
        return creationTime;
    }

    public static String getLivePhotoExtension(ByteArrayInputStream byteArrayInputStream) throws IOException {
        // A null or already drained stream is rejected before it is wrapped, because an empty
        // channel has no boxes to search.
        if (byteArrayInputStream != null && byteArrayInputStream.available() != 0) {
            return getLivePhotoExtension(NioUtil.wrapByteArrayChannel(byteArrayInputStream));
        }
        throw new IOException("Input stream is illegal.");
    }

    public static String getTitle(File file) throws IOException {
        String title;
        FileInputStream fileInputStream = new FileInputStream(file);
        try {
            // Unlike the other File overloads, this one wraps the stream's FileChannel in
            // FileChannelWrapper directly.
            title = getTitle(new FileChannelWrapper(fileInputStream.getChannel()));
            fileInputStream.close();
        } catch (Throwable th2) {
            try {
                fileInputStream.close();
            } catch (Throwable th3) {
                th2.addSuppressed(th3);
            }
            throw th2;
        }
        return title;
    }

    public static void modifyCreationTime(File file, long time) throws IOException {
        // The file is opened in read-write mode because the channel overload writes the new times
        // back into it.
        RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
        try {
            modifyCreationTime(NioUtil.wrapFileChannel(randomAccessFile), time);
            randomAccessFile.close();
        } catch (Throwable th2) {
            try {
                randomAccessFile.close();
            } catch (Throwable th3) {
                th2.addSuppressed(th3);
            }
            throw th2;
        }
    }

    public static String getLivePhotoExtension(File file) throws IOException {
        String livePhotoExtension;
        FileInputStream fileInputStream = new FileInputStream(file);
        try {
            livePhotoExtension = getLivePhotoExtension(NioUtil.wrapFileChannel(fileInputStream));
            fileInputStream.close();
        } catch (Throwable th2) {
            try {
                fileInputStream.close();
            } catch (Throwable th3) {
                th2.addSuppressed(th3);
            }
            throw th2;
        }
        return livePhotoExtension;
    }

    public static String getLivePhotoExtension(File file, long startOffset) throws IOException {
        // Passing Long.MAX_VALUE as the length makes OffsetChannelWrapper treat the window as
        // running to the end of the file.
        return getLivePhotoExtension(file, startOffset, Long.MAX_VALUE);
    }

    public static String getLivePhotoExtension(File file, long startOffset, long length) throws IOException {
        String livePhotoExtension;
        FileInputStream fileInputStream = new FileInputStream(file);
        try {
            // The wrapper makes the byte range from startOffset look like a whole file, so the
            // root boxes are read starting at that offset.
            livePhotoExtension = getLivePhotoExtension(new OffsetChannelWrapper(NioUtil.wrapFileChannel(fileInputStream), startOffset, length));
            fileInputStream.close();
        } catch (Throwable th2) {
            try {
                fileInputStream.close();
            } catch (Throwable th3) {
                th2.addSuppressed(th3);
            }
            throw th2;
        }
        return livePhotoExtension;
    }
}
