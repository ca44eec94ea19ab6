/*
 * Encodes two 200×200 frames and decodes them with ImageIO's GIF reader. The first is a gradient
 * with far more colours than a palette holds, checked for bounded error. The second is half
 * transparent with three colours, checked exactly.
 */
package app.convert.home.encoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

@RunWith(RobolectricTestRunner.class)
public class GifEncoderTest {
    @Test
    public void manyColoursAreCutToOnePaletteAndFewColoursAndTransparencyAreKeptExactly() throws Exception {
        // 40,000 colours: more than a palette holds and more codes than one LZW table holds.
        Bitmap rich = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        // Red and green each take 200 values, so every pixel has its own colour.
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                rich.setPixel(x, y, Color.rgb(x, y, (x * 7 + y * 13) % 256));
            }
        }
        Bitmap plain = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                // Three colours plus transparency need 4 table entries, well under 255, so the
                // palette keeps them unchanged.
                plain.setPixel(x, y, y < 100 ? Color.TRANSPARENT : Color.rgb(x % 3 * 100, 50, 200));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GifEncoder encoder = new GifEncoder();
        encoder.out = out;
        encoder.writeString("GIF89a");
        encoder.started = true;
        // Succeeds only because the header was written and started set first.
        assertTrue(encoder.addFrame(rich));
        assertTrue(encoder.addFrame(plain));
        assertTrue(encoder.finish());

        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(out.toByteArray())));
        assertEquals(2, reader.getNumImages(true));
        BufferedImage first = reader.read(0);
        long error = 0;
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                int got = first.getRGB(x, y);
                int want = rich.getPixel(x, y);
                for (int shift = 0; shift <= 16; shift += 8) {
                    int d = Math.abs((got >> shift & 0xFF) - (want >> shift & 0xFF));
                    // Per channel, no pixel may stray by 64 or more.
                    assertTrue(x + "," + y, d < 64);
                    error += d;
                }
            }
        }
        // 120000 is 40000 pixels times 3 channels, so this bounds the mean error per channel.
        assertTrue("mean error " + error / 120000.0, error / 120000.0 < 12);
        BufferedImage second = reader.read(1);
        for (int x = 0; x < 200; x++) {
            // Row 50 lies in the transparent top half.
            assertEquals(0, second.getRGB(x, 50) >>> 24);
            // Row 150 must match exactly, alpha 0xFF included.
            assertEquals(plain.getPixel(x, 150), second.getRGB(x, 150));
        }
    }
}
