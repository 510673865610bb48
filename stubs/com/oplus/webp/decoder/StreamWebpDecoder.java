// Stand-in for the maker's animated WebP decoder SDK (com.oplus.webp.decoder): reads the frames ("ANMF" chunks) of an
// animated WebP file, has the platform's BitmapFactory decode each one as a still WebP, and lays them on the canvas
// at their offsets with the blending and disposal that each frame asks for.
package com.oplus.webp.decoder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class StreamWebpDecoder implements ResourceDecoder<InputStream, WebpDrawable> {
    /** "RIFF", the file size, "WEBP": the chunks follow. */
    private static final int FILE_HEADER = 12;

    @Override
    public boolean handles(@NonNull InputStream source, @NonNull Options options) throws IOException {
        byte[] head = new byte[FILE_HEADER + 9];
        int read = 0;
        for (int n; read < head.length && (n = source.read(head, read, head.length - read)) > 0; ) {
            read += n;
        }
        // An animated WebP is an extended one ("VP8X") with the animation flag set.
        return read == head.length && "RIFF".equals(fourCc(head, 0)) && "WEBP".equals(fourCc(head, 8))
                && "VP8X".equals(fourCc(head, FILE_HEADER)) && (head[FILE_HEADER + 8] & 0x02) != 0;
    }

    @Nullable
    @Override
    public Resource<WebpDrawable> decode(@NonNull InputStream source, int width, int height, @NonNull Options options)
            throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = source.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        byte[] file = out.toByteArray();
        ByteBuffer in = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        Paint clear = new Paint();
        clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        Bitmap canvasBitmap = null;
        Canvas canvas = null;
        List<Bitmap> frames = new ArrayList<>();
        int frameDelay = 0;
        for (int pos = FILE_HEADER; pos + 8 <= file.length; ) {
            String chunk = fourCc(file, pos);
            int size = in.getInt(pos + 4);
            int body = pos + 8;
            if ("VP8X".equals(chunk)) {
                canvasBitmap = Bitmap.createBitmap(uint24(file, body + 4) + 1, uint24(file, body + 7) + 1,
                        Bitmap.Config.ARGB_8888);
                canvas = new Canvas(canvasBitmap);
            } else if ("ANMF".equals(chunk) && canvas != null) {
                int x = 2 * uint24(file, body);
                int y = 2 * uint24(file, body + 3);
                Rect rect = new Rect(x, y, x + uint24(file, body + 6) + 1, y + uint24(file, body + 9) + 1);
                int flags = file[body + 15];
                Bitmap image = decodeFrame(file, body + 16, size - 16, rect);
                if (image == null) {
                    return null;
                }
                if ((flags & 0x02) != 0) {
                    // No blending: the frame replaces what its rect held.
                    canvas.drawRect(rect, clear);
                }
                canvas.drawBitmap(image, null, rect, null);
                frames.add(canvasBitmap.copy(Bitmap.Config.ARGB_8888, false));
                if (frames.size() == 1) {
                    frameDelay = uint24(file, body + 12);
                }
                if ((flags & 0x01) != 0) {
                    // Disposed to the background once it has been shown.
                    canvas.drawRect(rect, clear);
                }
            }
            pos = body + size + (size & 1);
        }
        return frames.isEmpty() ? null : WebpDrawableTransformation.resourceOf(new WebpDrawable(frames, frameDelay));
    }

    /** One frame's image chunks (ALPH, VP8 or VP8L) in a still WebP file of their own. */
    private static Bitmap decodeFrame(byte[] file, int offset, int length, Rect rect) {
        ByteBuffer still = ByteBuffer.allocate(30 + length).order(ByteOrder.LITTLE_ENDIAN);
        still.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(22 + length)
                .put("WEBPVP8X".getBytes(StandardCharsets.US_ASCII)).putInt(10)
                .putInt(0x10).putShort((short) (rect.width() - 1)).put((byte) ((rect.width() - 1) >> 16))
                .putShort((short) (rect.height() - 1)).put((byte) ((rect.height() - 1) >> 16))
                .put(file, offset, length);
        return BitmapFactory.decodeByteArray(still.array(), 0, still.capacity());
    }

    private static String fourCc(byte[] bytes, int offset) {
        return new String(bytes, offset, 4, StandardCharsets.US_ASCII);
    }

    private static int uint24(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff) | (bytes[offset + 1] & 0xff) << 8 | (bytes[offset + 2] & 0xff) << 16;
    }
}
