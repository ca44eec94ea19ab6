/*
 * Drives the whole app through AppTestBase: it loads .tgs stickers through the picker, sets the
 * format, size, speed and folder, taps Convert, and decodes what was written. GIF output is
 * checked through ImageIO metadata, WEBP by walking its RIFF chunks, and MP4 with jcodec's
 * demuxer. Other tests check the input refusals shown as toasts and cancelling from the progress
 * dialog.
 */
package com.renrovan.to.gif.convert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.slider.Slider;

import org.jcodec.common.Codec;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Node;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

public class ConvertTest extends AppTestBase {
    @Test
    public void theConvertButtonRefusesBadSizesAndFolders() throws Exception {
        load(false, sticker("a.tgs"));
        EditText width = activity.findViewById(R.id.edit_width);
        EditText height = activity.findViewById(R.id.text_height);
        EditText folder = activity.findViewById(R.id.edit_name);
        // Each row gives width, height, folder and the expected toast; "00" is not blank yet is
        // still refused, and a blank or slashed folder name is refused too.
        String[][] cases = {{"", "512", "1", "Enter A Valid Width"}, {"512", "", "1", "Enter A Valid Height"},
                {"00", "512", "1", "Enter A Valid Width"}, {"512", "00", "1", "Enter A Valid Height"},
                {"512", "512", " ", "Enter Output Folder Name"}, {"512", "512", "a/b", "Enter Valid Folder Name"}};
        for (String[] c : cases) {
            width.setText(c[0]);
            height.setText(c[1]);
            folder.setText(c[2]);
            activity.findViewById(R.id.text_convert).performClick();
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
        }
        width.setText("512");
        folder.setText("7");
        // Creating Pictures/TGS Converter/7 beforehand makes that name taken; mkdirs returning
        // true shows it did not exist yet.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "TGS Converter/7").mkdirs());
        activity.findViewById(R.id.text_convert).performClick();
        assertEquals("Folder with Same Name Already Exist", ShadowToast.getTextOfLatestToast());
        // Only progress dialogs contain text_progress, so none of the refused taps started a
        // conversion.
        assertEquals(0, ShadowAlertDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.text_progress) != null).count());
    }

    @Test
    public void oneStickerBecomesAnAnimatedGifAtTheChosenSpeedAndIsShared() throws Exception {
        load(false, sticker("a.tgs"));
        ((Slider) activity.findViewById(R.id.slider)).setValue(2);
        File gif = new File(convert());

        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
            reader.setInput(in);
            // Every fifth of the 30 frames, 100×80, 90 / 2 = 45 ms → 5 hundredths, looping for ever.
            assertEquals(6, reader.getNumImages(true));
            IIOMetadataNode control = child(reader.getImageMetadata(2), "GraphicControlExtension");
            assertEquals("5", control.getAttribute("delayTime"));
            assertEquals("restoreToBackgroundColor", control.getAttribute("disposalMethod"));
            // The user object holds the loop sub-block: id 1, then loop count 0 as a little-endian
            // short, which means for ever.
            byte[] loop = (byte[]) ((IIOMetadataNode) child(reader.getImageMetadata(0), "ApplicationExtensions").getFirstChild()).getUserObject();
            assertArrayEquals(new byte[]{1, 0, 0}, loop);
            BufferedImage first = reader.read(0);
            assertEquals(100, first.getWidth());
            assertEquals(80, first.getHeight());
            // The field stays transparent; the red square is at the left quarter, halfway down.
            assertEquals(0, first.getRGB(99, 0) >>> 24);
            // At frame 0 the square is centred at (width / 4, height / 2) = (25, 40) and is 25×20
            // in size.
            assertEquals(0xFFFF0000, first.getRGB(25, 40));
        }

        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        result.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share intent is wrapped in a chooser, whose EXTRA_INTENT holds it.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/gif", share.getType());
        assertEquals(home.outputUri, share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void threeStickersBecomeAnimatedWebpsOfTheCustomSize() throws Exception {
        load(false, sticker("a.tgs"), sticker("b.tgs"), sticker("c.tgs"));
        activity.findViewById(R.id.r_webp).performClick();
        activity.findViewById(R.id.r_custom).performClick();
        ((EditText) activity.findViewById(R.id.edit_width)).setText("64");
        ((EditText) activity.findViewById(R.id.text_height)).setText("48");
        File folder = new File(convert());

        // With several stickers, the path named is the output folder, holding one .webp per
        // sticker.
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".webp"));
        assertEquals(3, files.length);
        for (File file : files) {
            ByteBuffer webp = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
            assertEquals("RIFF", new String(webp.array(), 0, 4));
            // The RIFF size counts everything after its own 8-byte header.
            assertEquals(webp.limit() - 8, webp.getInt(4));
            List<Integer> frames = new ArrayList<>();
            // Each step moves past an 8-byte header and a payload rounded up to even: a size of 9
            // moves 18 bytes.
            for (int at = 12; at < webp.limit(); at += 8 + ((webp.getInt(at + 4) + 1) & ~1)) {
                String fourCc = new String(webp.array(), at, 4);
                if (fourCc.equals("VP8X")) {
                    // Animated with alpha, a 64×48 canvas.
                    assertEquals(0x12, webp.get(at + 8));
                    // The payload starts at at + 8 with one flag byte and 3 reserved bytes, then
                    // width - 1 and height - 1 as 24-bit values; getShort reads their low two
                    // bytes, enough for 63 and 47.
                    assertEquals(63, webp.getShort(at + 12));
                    assertEquals(47, webp.getShort(at + 15));
                } else if (fourCc.equals("ANIM")) {
                    // The ANIM payload is a 4-byte background colour followed by the 16-bit loop
                    // count.
                    assertEquals(0, webp.getShort(at + 12));
                } else if (fourCc.equals("ANMF")) {
                    frames.add(at);
                }
            }
            assertEquals(6, frames.size());
            int frame = frames.get(0);
            // 90 ms each, drawn without blending and cleared after.
            assertEquals(90, webp.getShort(frame + 20));
            assertEquals(3, webp.get(frame + 23));
            String image = new String(webp.array(), frame + 24, 4);
            // The sticker has transparency, so the image starts with an alpha chunk for lossy data
            // or is a lossless VP8L chunk.
            assertTrue(image, image.equals("ALPH") || image.equals("VP8L"));
        }
    }

    @Test
    public void stickersBecomeMp4VideosWhoseLengthFollowsTheSpeed() throws Exception {
        load(false, sticker("a.tgs"));
        activity.findViewById(R.id.r_mp4).performClick();
        assertTrue(((EditText) activity.findViewById(R.id.edit_width)).isEnabled());
        ((EditText) activity.findViewById(R.id.edit_width)).setText("64");
        ((EditText) activity.findViewById(R.id.text_height)).setText("48");
        ((Slider) activity.findViewById(R.id.slider)).setValue(2);
        File mp4 = new File(convert());
        // A single sticker becomes one file under Movies/TGS Converter/1.
        assertTrue(mp4.getPath(), mp4.getPath().contains("Movies/TGS Converter/1/Mp4_1"));

        DemuxerTrackMeta meta = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(mp4)).getVideoTrack().getMeta();
        assertEquals(Codec.H264, meta.getCodec());
        assertEquals(64, meta.getVideoCodecMeta().getSize().getWidth());
        assertEquals(48, meta.getVideoCodecMeta().getSize().getHeight());
        // Six images, three video frames each, at 30 × 2 fps.
        assertEquals(0.3, meta.getTotalDuration(), 0.01);

        // A fresh selection replaces the earlier sticker, so only the two new ones are converted.
        load(false, sticker("b.tgs"), sticker("c.tgs"));
        File folder = new File(convert());
        assertEquals(2, folder.listFiles((dir, name) -> name.endsWith(".mp4")).length);
    }

    @Test
    public void closingTheProgressDialogCancelsTheConversion() throws Exception {
        // The large sticker is added second, so it is still being converted when the dialog is
        // closed.
        load(false, sticker("a.tgs"));
        // A 500×500, 300-frame sticker takes far longer than the small one, which leaves time to
        // close the dialog.
        load(true, file("b.tgs", lottie(500, 500, 300), true));
        activity.findViewById(R.id.text_convert).performClick();
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        TextView done = progress.findViewById(R.id.text_progress);
        assertEquals("0/2", done.getText().toString());
        waitFor(() -> done.getText().toString().equals("1/2"));
        progress.findViewById(R.id.close).performClick();
        assertEquals("Task Cancelled!", ShadowToast.getTextOfLatestToast());
        assertFalse(progress.isShowing());
        // Keeps the looper running for 5 s of wall time; afterwards the latest dialog is still the
        // progress one, so no result dialog followed the cancel.
        long end = System.currentTimeMillis() + 5000;
        waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(progress, ShadowAlertDialog.getLatestAlertDialog());

        // The next conversion starts again from the first file.
        ((EditText) activity.findViewById(R.id.edit_name)).setText("2");
        File folder = new File(convert());
        // Both GIFs are present, so the cancelled run did not hold back either file.
        assertEquals(2, folder.listFiles((dir, name) -> name.endsWith(".gif")).length);
    }

    /**
     * Searches only the top-level children of the native metadata tree, and throws an
     * AssertionError naming the node when it is absent, which fails the test.
     */
    static IIOMetadataNode child(javax.imageio.metadata.IIOMetadata metadata, String name) {
        Node root = metadata.getAsTree(metadata.getNativeMetadataFormatName());
        for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeName().equals(name)) {
                return (IIOMetadataNode) node;
            }
        }
        throw new AssertionError(name);
    }
}
