// Replacement for the bitmap-to-MP4 encoder library, which is not served: encodes the frames into
// the MP4 file of the settings through their frame muxer (see Mp4FrameMuxer for what jcodec leaves
// out). The sound track resource is not muxed: jcodec's SequenceEncoder writes video only.
package com.homesoft.encoder;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.IOException;
import java.util.List;

public class Muxer {
    private final MuxerConfig config;

    public Muxer(Context context, MuxerConfig config) {
        this.config = config;
    }

    public void mux(List<Bitmap> frames, int audioTrack) {
        try {
            config.frameMuxer.write(frames, config.width, config.height, config.framesPerImage);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
