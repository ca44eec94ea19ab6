// Replacement for the bitmap-to-MP4 encoder library, which is not served: the MP4 writer. It hands
// the H.264 encoding and the MP4 muxing on to org.jcodec:jcodec (pure Java). What jcodec's
// SequenceEncoder does not take is left out: the bitrate and the I-frame interval of the settings
// (it uses its own rate control and key-frame interval), and the sound track (it muxes video only).
package com.homesoft.encoder;

import android.graphics.Bitmap;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rational;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class Mp4FrameMuxer {
    final String path;
    final float fps;

    public Mp4FrameMuxer(String path, float fps) {
        this.path = path;
        this.fps = fps;
    }

    /**
     * Encodes each bitmap, scaled to width×height, as framesPerImage video frames.
     */
    void write(List<Bitmap> images, int width, int height, int framesPerImage) throws IOException {
        SequenceEncoder encoder = SequenceEncoder.createWithFps(
                NIOUtils.writableChannel(new File(path)), new Rational(Math.round(fps * 1000), 1000));
        int[] pixels = new int[width * height];
        for (Bitmap image : images) {
            Bitmap.createScaledBitmap(image, width, height, true).getPixels(pixels, 0, width, 0, 0, width, height);
            Picture picture = Picture.create(width, height, ColorSpace.RGB);
            byte[] rgb = picture.getPlaneData(0);
            for (int i = 0; i < pixels.length; i++) {
                rgb[3 * i] = (byte) (((pixels[i] >> 16) & 0xFF) - 128);
                rgb[3 * i + 1] = (byte) (((pixels[i] >> 8) & 0xFF) - 128);
                rgb[3 * i + 2] = (byte) ((pixels[i] & 0xFF) - 128);
            }
            for (int f = 0; f < framesPerImage; f++) {
                encoder.encodeNativeFrame(picture);
            }
        }
        encoder.finish();
    }
}
