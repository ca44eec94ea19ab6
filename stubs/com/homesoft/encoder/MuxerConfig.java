// Replacement for the bitmap-to-MP4 encoder library, which is not served: the encoding settings
// (see Mp4FrameMuxer for what jcodec leaves out). The file is the frame muxer's own path; the mime
// type is H.264's.
package com.homesoft.encoder;

import java.io.File;

public class MuxerConfig {
    final int width, height, framesPerImage;
    final Mp4FrameMuxer frameMuxer;

    public MuxerConfig(File file, int width, int height, String mimeType, int framesPerImage, float fps, int bitrate,
                       Mp4FrameMuxer frameMuxer, int iFrameInterval) {
        this.width = width;
        this.height = height;
        this.framesPerImage = framesPerImage;
        this.frameMuxer = frameMuxer;
    }
}
