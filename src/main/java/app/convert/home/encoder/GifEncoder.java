/*
 * Turns each Bitmap given to addFrame into one GIF image. Its opaque colours are counted and cut
 * to a palette by buildPalette, and nearestIndex maps each pixel to an entry. writeLzw then packs
 * the indices through emit, and the two share lzwData, bitBuffer and bitCount. The calls must come
 * in this order: set out, write the header with writeString, set started, call addFrame once per
 * frame, then call finish, which writes the trailer. Both addFrame and finish report a failure by
 * returning false rather than throwing.
 */
package app.convert.home.encoder;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes an animated GIF to out, one frame at a time. The caller writes the "GIF89a" header and
 * sets started; the first frame then fixes the logical screen size and writes the loop block. Each
 * frame gets its own palette of at most 256 colours. Pixels under half opacity stay transparent,
 * and every frame is cleared to the background before the next one, so none shows through.
 */
public class GifEncoder {
    /**
     * Hundredths of a second per frame.
     */
    public int delay = 0;
    /**
     * Times to play the animation; 0 loops for ever, -1 writes no loop block.
     */
    public int repeat = -1;
    /**
     * When true, finish closes out after writing the trailer; otherwise the stream stays open for
     * the caller.
     */
    public boolean closeStream = false;
    public OutputStream out;
    /**
     * addFrame refuses frames until this is true, and finish clears it, so a second finish returns
     * false.
     */
    public boolean started = false;
    /**
     * Cleared once the first frame has written the screen descriptor and loop block, so both
     * appear only once.
     */
    private boolean firstFrame = true;
    /**
     * Holds one frame's packed code bytes and is rebuilt in each writeLzw call; bitBuffer holds
     * pending bits low bit first, and bitCount counts them, staying under 8 between emit calls.
     */
    private ByteArrayOutputStream lzwData;
    private long bitBuffer;
    private int bitCount;

    /**
     * Each char goes out as its low 8 bits, which is exact only for ASCII text such as the header.
     */
    public void writeString(String text) throws IOException {
        for (int i = 0; i < text.length(); i++) {
            out.write((byte) text.charAt(i));
        }
    }

    public boolean addFrame(Bitmap frame) {
        if (frame == null || !started) {
            return false;
        }
        int width = frame.getWidth();
        int height = frame.getHeight();
        // getPixels fills the array row by row, so index i is x = i % width, y = i / width.
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            if (firstFrame) {
                writeShort(width);
                writeShort(height);
                // No global colour table, background index 0, square pixels.
                out.write(new byte[]{0, 0, 0});
                // Application block: a 3-byte sub-block with id 1 and the loop count as a
                // little-endian short, then a zero terminator; repeat 0 gives the bytes 1, 0, 0.
                if (repeat >= 0) {
                    out.write(new byte[]{0x21, (byte) 0xFF, 11});
                    writeString("NETSCAPE2.0");
                    out.write(new byte[]{3, 1});
                    writeShort(repeat);
                    out.write(0);
                }
                firstFrame = false;
            }
            Map<Integer, Integer> counts = new HashMap<>();
            boolean transparent = false;
            for (int pixel : pixels) {
                // The unsigned shift gives alpha 0..255. A pixel below 128 is left out of the
                // count and only marks the frame as needing a transparent index; colours are keyed
                // without their alpha.
                if (pixel >>> 24 < 128) {
                    transparent = true;
                } else {
                    counts.merge(pixel & 0xFFFFFF, 1, Integer::sum);
                }
            }
            // A limit of 255 when transparent leaves one index free for transparency, which sits
            // right after the palette.
            int[] palette = buildPalette(counts, transparent ? 255 : 256);
            int transparentIndex = palette.length;
            int tableBits = 1;
            // Finds the smallest bit count, at least 1, whose table holds the palette plus the
            // transparent entry: 3 colours plus transparency need 4 entries, so 2 bits; 256
            // colours need 8.
            while (1 << tableBits < palette.length + (transparent ? 1 : 0)) {
                tableBits++;
            }
            byte[] indices = new byte[pixels.length];
            // Caches each distinct colour's nearest index, so the palette is scanned once per
            // colour rather than once per pixel.
            Map<Integer, Integer> nearest = new HashMap<>();
            for (int i = 0; i < pixels.length; i++) {
                int pixel = pixels[i];
                // The index fits a byte: either at most 255 entries plus transparent index 255, or
                // up to 256 entries 0..255.
                indices[i] = (byte) (pixel >>> 24 < 128 ? transparentIndex
                        : nearest.computeIfAbsent(pixel & 0xFFFFFF, rgb -> nearestIndex(palette, rgb)));
            }
            // Graphic control: dispose to background, the delay, and the transparent index if any.
            out.write(new byte[]{0x21, (byte) 0xF9, 4, (byte) (2 << 2 | (transparent ? 1 : 0))});
            writeShort(delay);
            out.write(new byte[]{(byte) transparentIndex, 0});
            // Image descriptor at 0,0 with a local colour table of 2^tableBits entries.
            out.write(0x2C);
            writeShort(0);
            writeShort(0);
            writeShort(width);
            writeShort(height);
            // Bit 7 marks a local colour table, and the low 3 bits hold tableBits - 1, which
            // declares 2^tableBits entries.
            out.write(0x80 | (tableBits - 1));
            // Zero-filled, so any entries past the palette are black padding up to the size the
            // descriptor declared.
            byte[] table = new byte[3 << tableBits];
            for (int i = 0; i < palette.length; i++) {
                table[3 * i] = (byte) (palette[i] >> 16);
                table[3 * i + 1] = (byte) (palette[i] >> 8);
                table[3 * i + 2] = (byte) palette[i];
            }
            out.write(table);
            // The minimum code size is at least 2, so a 1-bit table still starts LZW with 2.
            writeLzw(indices, Math.max(2, tableBits));
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    public boolean finish() {
        if (!started) {
            return false;
        }
        // Cleared before writing, so a failed write still leaves the encoder finished.
        started = false;
        try {
            // 0x3B is the GIF trailer byte that ends the stream.
            out.write(0x3B);
            out.flush();
            if (closeStream) {
                out.close();
            }
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Little-endian, as GIF stores 16-bit fields; a value above 65535 loses its high bits.
     */
    private void writeShort(int value) throws IOException {
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
    }

    /**
     * The colours themselves when there are few enough, else the weighted mean of each box of a
     * median cut that splits the most spread box until there are max boxes.
     */
    private static int[] buildPalette(Map<Integer, Integer> counts, int max) {
        int[] colors = new int[counts.size()];
        int[] weights = new int[colors.length];
        int n = 0;
        for (Map.Entry<Integer, Integer> entry : counts.entrySet()) {
            colors[n] = entry.getKey();
            weights[n++] = entry.getValue();
        }
        // When there are few enough colours, they are used exactly, in the map's iteration order,
        // with no averaging.
        if (colors.length <= max) {
            return colors;
        }
        List<int[]> boxes = new ArrayList<>();
        int[] all = new int[colors.length];
        for (int i = 0; i < all.length; i++) {
            all[i] = i;
        }
        boxes.add(all);
        while (boxes.size() < max) {
            int best = -1, bestRange = 0, bestShift = 0;
            for (int b = 0; b < boxes.size(); b++) {
                // Shifts 0, 8 and 16 pick blue, green and red. The box and channel with the widest
                // range win, and an earlier one wins a tie.
                for (int shift = 0; shift <= 16; shift += 8) {
                    int low = 255, high = 0;
                    for (int i : boxes.get(b)) {
                        int channel = (colors[i] >> shift) & 0xFF;
                        low = Math.min(low, channel);
                        high = Math.max(high, channel);
                    }
                    if (high - low > bestRange) {
                        best = b;
                        bestRange = high - low;
                        bestShift = shift;
                    }
                }
            }
            // Every box holds a single colour, so there is nothing left to split.
            if (best < 0) {
                break;
            }
            int[] box = boxes.remove(best);
            long[] keys = new long[box.length];
            long total = 0;
            for (int i = 0; i < box.length; i++) {
                // The channel value goes in the high 32 bits and the colour index in the low, so
                // sorting orders colours by channel and (int) recovers the index.
                keys[i] = ((long) ((colors[box[i]] >> bestShift) & 0xFF) << 32) | box[i];
                total += weights[box[i]];
            }
            Arrays.sort(keys);
            int split = 1;
            long seen = weights[(int) keys[0]];
            // Grows the lower half until it holds at least half the weight, keeping at least one
            // colour on each side: weights 5,1,1,1 split after the first colour, and 1,1,1,1 split
            // after two.
            while (split < box.length - 1 && seen * 2 < total) {
                seen += weights[(int) keys[split++]];
            }
            int[] lower = new int[split];
            int[] upper = new int[box.length - split];
            for (int i = 0; i < box.length; i++) {
                (i < split ? lower : upper)[i < split ? i : i - split] = (int) keys[i];
            }
            boxes.add(lower);
            boxes.add(upper);
        }
        int[] palette = new int[boxes.size()];
        for (int b = 0; b < palette.length; b++) {
            long r = 0, g = 0, bl = 0, w = 0;
            for (int i : boxes.get(b)) {
                r += (long) ((colors[i] >> 16) & 0xFF) * weights[i];
                g += (long) ((colors[i] >> 8) & 0xFF) * weights[i];
                bl += (long) (colors[i] & 0xFF) * weights[i];
                w += weights[i];
            }
            // Weighted mean of each channel; w is at least 1, since every box is nonempty and
            // every count is at least 1.
            palette[b] = (int) (r / w) << 16 | (int) (g / w) << 8 | (int) (bl / w);
        }
        return palette;
    }

    /**
     * Uses squared RGB distance, and a tie keeps the lower index; the largest value, 3 × 255²,
     * fits an int.
     */
    private static int nearestIndex(int[] palette, int rgb) {
        int best = 0, bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < palette.length; i++) {
            int dr = ((palette[i] >> 16) & 0xFF) - ((rgb >> 16) & 0xFF);
            int dg = ((palette[i] >> 8) & 0xFF) - ((rgb >> 8) & 0xFF);
            int db = (palette[i] & 0xFF) - (rgb & 0xFF);
            int distance = dr * dr + dg * dg + db * db;
            if (distance < bestDistance) {
                best = i;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * LZW-compresses the indices with variable code sizes up to 12 bits, in data sub-blocks.
     */
    private void writeLzw(byte[] indices, int minCodeSize) throws IOException {
        // clear is 2^minCodeSize, the end code is clear + 1 and the first free code is clear + 2,
        // so codes start one bit wider than the indices.
        int clear = 1 << minCodeSize;
        lzwData = new ByteArrayOutputStream();
        Map<Integer, Integer> table = new HashMap<>();
        int codeSize = minCodeSize + 1, next = clear + 2;
        emit(clear, codeSize);
        int prefix = indices[0] & 0xFF;
        for (int i = 1; i < indices.length; i++) {
            int k = indices[i] & 0xFF;
            // The key packs the current code with the next index; prefix is under 4096 and k under
            // 256, so each pair has its own key.
            Integer code = table.get(prefix << 8 | k);
            if (code != null) {
                prefix = code;
                continue;
            }
            emit(prefix, codeSize);
            // At 4096 codes the table is full, so instead of adding an entry a clear code resets
            // the table and the code size.
            if (next < 4096) {
                table.put(prefix << 8 | k, next++);
                // Widens codes once next passes the range of the current size, never beyond 12
                // bits.
                if (next > 1 << codeSize && codeSize < 12) {
                    codeSize++;
                }
            } else {
                emit(clear, codeSize);
                table.clear();
                codeSize = minCodeSize + 1;
                next = clear + 2;
            }
            prefix = k;
        }
        emit(prefix, codeSize);
        emit(clear + 1, codeSize);
        // Flushes the final partial byte; the reset below leaves no stray bits for the next frame.
        if (bitCount > 0) {
            lzwData.write((int) bitBuffer);
        }
        bitBuffer = 0;
        bitCount = 0;
        out.write(minCodeSize);
        byte[] bytes = lzwData.toByteArray();
        // Writes sub-blocks of at most 255 bytes, each preceded by its length: 600 bytes go out as
        // 255, 255 and 90, followed by a zero-length terminator.
        for (int offset = 0; offset < bytes.length; offset += 255) {
            int length = Math.min(255, bytes.length - offset);
            out.write(length);
            out.write(bytes, offset, length);
        }
        out.write(0);
    }

    private void emit(int code, int size) {
        // Packs codes low bit first. Fewer than 8 bits are left over before each call, so at most
        // 19 bits are held and a long is ample.
        bitBuffer |= (long) code << bitCount;
        bitCount += size;
        while (bitCount >= 8) {
            lzwData.write((int) (bitBuffer & 0xFF));
            bitBuffer >>>= 8;
            bitCount -= 8;
        }
    }
}
