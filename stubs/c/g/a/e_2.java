// Replacement for the bitmap-to-MP4 encoder library, which is not served: the encoding settings
// (see c_2 for what jcodec leaves out). The file is the writer's own path; the mime type is H.264's.
package c.g.a;

import java.io.File;

public class e_2 {
    final int width, height, framesPerImage;
    final c_2 writer;

    public e_2(File file, int width, int height, String mimeType, int framesPerImage, float fps, int bitrate,
               c_2 writer, int iFrameInterval) {
        this.width = width;
        this.height = height;
        this.framesPerImage = framesPerImage;
        this.writer = writer;
    }
}
