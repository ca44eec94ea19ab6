package app.convert.home.encoder;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds one animated WEBP that loops for ever. Each frame is compressed by Android as a still
 * WEBP, whose image chunks are wrapped in an ANMF frame with its offset and duration. Frames are
 * not blended and are cleared after they are shown, so transparency is kept and none shows through.
 */
public class WebpEncoder {
    /**
     * 0 to 100, read by encode.
     */
    public int quality = 80;
    private final List<Bitmap> bitmaps = new ArrayList<>();
    private final List<int[]> placements = new ArrayList<>();

    /**
     * x and y are rounded down to even numbers, as the format stores them halved; duration is in
     * milliseconds.
     */
    public void addFrame(Bitmap bitmap, int x, int y, int duration) {
        bitmaps.add(bitmap);
        placements.add(new int[]{x, y, duration});
    }

    public byte[] encode() {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        int canvasWidth = 1, canvasHeight = 1;
        boolean alpha = false;
        for (int f = 0; f < bitmaps.size(); f++) {
            Bitmap bitmap = bitmaps.get(f);
            int[] placement = placements.get(f);
            ByteArrayOutputStream still = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.WEBP, quality, still);
            ByteBuffer file = ByteBuffer.wrap(still.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
            ByteArrayOutputStream image = new ByteArrayOutputStream();
            // The still file's own chunks follow "RIFF", its size and "WEBP"; only the image data
            // (ALPH, VP8 , VP8L) goes into the frame.
            for (int offset = 12; offset + 8 <= file.limit(); ) {
                String fourCc = new String(file.array(), offset, 4);
                int size = file.getInt(offset + 4);
                int padded = 8 + size + (size & 1);
                if (fourCc.equals("ALPH") || fourCc.startsWith("VP8 ") || fourCc.equals("VP8L")) {
                    image.write(file.array(), offset, Math.min(padded, file.limit() - offset));
                }
                offset += padded;
            }
            alpha |= bitmap.hasAlpha();
            canvasWidth = Math.max(canvasWidth, placement[0] + bitmap.getWidth());
            canvasHeight = Math.max(canvasHeight, placement[1] + bitmap.getHeight());
            ByteBuffer header = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
            putInt24(header, placement[0] / 2);
            putInt24(header, placement[1] / 2);
            putInt24(header, bitmap.getWidth() - 1);
            putInt24(header, bitmap.getHeight() - 1);
            putInt24(header, placement[2]);
            // Do not blend (bit 1), dispose to background (bit 0).
            header.put((byte) 3);
            writeChunk(frames, "ANMF", header.array(), image.toByteArray());
        }
        ByteBuffer vp8x = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN);
        vp8x.put((byte) (alpha ? 0x12 : 0x02));
        vp8x.position(4);
        putInt24(vp8x, canvasWidth - 1);
        putInt24(vp8x, canvasHeight - 1);
        // A transparent background colour and a loop count of 0, for ever.
        byte[] anim = new byte[6];
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write("WEBP".getBytes(), 0, 4);
        writeChunk(body, "VP8X", vp8x.array(), new byte[0]);
        writeChunk(body, "ANIM", anim, new byte[0]);
        byte[] framesBytes = frames.toByteArray();
        body.write(framesBytes, 0, framesBytes.length);
        ByteArrayOutputStream riff = new ByteArrayOutputStream();
        writeChunk(riff, "RIFF", body.toByteArray(), new byte[0]);
        return riff.toByteArray();
    }

    private static void putInt24(ByteBuffer buffer, int value) {
        buffer.put((byte) value).put((byte) (value >> 8)).put((byte) (value >> 16));
    }

    private static void writeChunk(ByteArrayOutputStream out, String fourCc, byte[] head, byte[] rest) {
        int size = head.length + rest.length;
        byte[] prefix = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                .put(fourCc.getBytes(), 0, 4).putInt(size).array();
        out.write(prefix, 0, 8);
        out.write(head, 0, head.length);
        out.write(rest, 0, rest.length);
        if ((size & 1) != 0) {
            out.write(0);
        }
    }
}
