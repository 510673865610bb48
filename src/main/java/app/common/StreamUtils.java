package app.common;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 流操作的工具类。
 *
 */
public class StreamUtils {
    private static final String TAG = "StreamUtils";
    // 拷贝文件的缓存大小
    private static final int BUFFER_SIZE = 512 * 1024;

    /**
     * 关闭一个或多个流对象，关闭时的异常只记录日志
     *
     * @param closeables 可关闭的流对象列表
     */
    public static void closeQuietly(Closeable... closeables) {
        // Null entries are skipped, and an IOException on one stream does not stop the rest from
        // closing. Other exceptions propagate.
        if (closeables == null) {
            return;
        }

        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException e) {
                    LogUtils.errorWithCause(TAG, "closeIOStream", e);
                }
            }
        }
    }

    /**
     * Copies all bytes from the input stream to the output stream, then flushes the output
     * stream. Does not close either stream.
     *
     * @param from the input stream to read from
     * @param to   the output stream to write to
     * @throws IOException if an I/O error occurs
     */
    public static void copyStream(InputStream from, OutputStream to) throws IOException {
        // A limit of -1 means no limit. Neither stream is closed; the output is only flushed.
        copyStreamLimited(from, to, -1);
    }

    /**
     * @param from  the input stream to read from
     * @param to    the output stream to write to
     * @param limit the output stream max size
     * @throws IOException if an I/O error occurs
     */
    public static void copyStreamLimited(InputStream from, OutputStream to, int limit) throws IOException {
        if (from == null) {
            throw new NullPointerException("copyStream inputStream is null");
        }

        if (to == null) {
            throw new NullPointerException("copyStream outputStream is null");
        }

        // Any limit other than -1 is taken as a byte count.
        if (limit == -1) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = from.read(buf)) != -1) {
                to.write(buf, 0, len);
            }
        } else {
            byte[] buf = new byte[8192];
            int total = limit;
            // The chunk size is fixed here, so every read asks for at most min(limit, 8192) bytes.
            int readLen = Math.min(total, buf.length);
            int len;
            // Example with limit 10000: 8192 bytes are written and 1808 remain. The next read
            // writes only the first 1808 bytes it gets and stops. Unread input is left in the
            // stream.
            while ((len = from.read(buf, 0, readLen)) != -1) {
                long leftToWrite = total; // 剩余可写
                if (leftToWrite <= len) { // 到达最大长度
                    leftToWrite = total;
                    to.write(buf, 0, (int) leftToWrite);
                    break;
                }
                to.write(buf, 0, len);
                leftToWrite -= len;
                total = (int) leftToWrite; // 更新剩余值
            }
        }

        to.flush();
    }

    /**
     * Closes both the wrappers and the caller's streams. IOExceptions are logged and not thrown,
     * so callers cannot tell a partial copy from a complete one.
     */
    public static void decompressCopy(InputStream inputStream, long length, OutputStream os) {
        if (inputStream == null || os == null) {
            return;
        }
        byte[] buf = new byte[BUFFER_SIZE];
        int bytes;
        InputStream ins;
        BufferedOutputStream outs;
        // The 512 KiB buffers are used only when the stated length exceeds them. Otherwise the
        // default buffer sizes apply.
        if (length > BUFFER_SIZE) {
            ins = new BufferedInputStream(inputStream, BUFFER_SIZE);
            outs = new BufferedOutputStream(os, BUFFER_SIZE);
        } else {
            ins = new BufferedInputStream(inputStream);
            outs = new BufferedOutputStream(os);
        }

        try {
            while (true) {
                bytes = ins.read(buf);
                if (-1 == bytes) {
                    break;
                }
                outs.write(buf, 0, bytes);
            }
        } catch (IOException e) {
            LogUtils.errorWithCause(TAG, "decompressCopy", e);
        } finally {
            // Closing the buffered output also flushes it, which is the only flush in this method.
            closeQuietly(ins, outs);
        }
    }
}
