// Replacement for the bitmap-to-MP4 encoder library, which is not served: encodes the frames into
// the MP4 file of the settings through their writer (see c_2 for what jcodec leaves out). The sound
// track resource is not muxed: jcodec's SequenceEncoder writes video only.
package c.g.a;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.IOException;
import java.util.List;

public class d_2 {
    private final e_2 settings;

    public d_2(Context context, e_2 settings) {
        this.settings = settings;
    }

    public void a(List<Bitmap> frames, int soundRes) {
        try {
            settings.writer.write(frames, settings.width, settings.height, settings.framesPerImage);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
