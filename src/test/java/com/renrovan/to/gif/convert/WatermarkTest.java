/*
 * One Robolectric test that chooses a solid background in the colour dialog and places a watermark
 * image through the picker and the placing dialog. It then converts the loaded sticker and reads
 * the result as an image, checking single pixels to prove that both the colour and the mark reach
 * the output.
 */
package com.renrovan.to.gif.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

public class WatermarkTest extends AppTestBase {
    @Test
    public void aPlacedWatermarkAndAPickedColourGoIntoTheFrames() throws Exception {
        load(false, sticker("a.tgs"));

        // A solid background, picked in the colour dialog.
        activity.findViewById(R.id.r_solid).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's view is a vertical layout: a preview at index 0, then the red, green and
        // blue seek bars at indexes 1 to 3.
        LinearLayout channels = (LinearLayout) shadowOf(picker).getView();
        ((SeekBar) channels.getChildAt(1)).setProgress(0);
        ((SeekBar) channels.getChildAt(2)).setProgress(255);
        ((SeekBar) channels.getChildAt(3)).setProgress(0);
        // OK hands red 0, green 255, blue 0 to the listener. The colour is stored as #00FF00 and
        // shown on the colour view through a DST_ATOP filter.
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("#00FF00", home.backgroundColor);
        assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.DST_ATOP),
                ((ImageView) activity.findViewById(R.id.colorview)).getColorFilter());

        // A blue watermark, dragged over the first animation and set.
        Bitmap blue = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        // A 40 by 40 all-blue PNG is written to the app's files and returned from the picker as a
        // file URI.
        blue.eraseColor(Color.BLUE);
        File image = new File(activity.getFilesDir(), "mark.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            blue.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        activity.findViewById(R.id.select_water).performClick();
        answerPicker(Uri.fromFile(image));
        idle();
        AlertDialog placing = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(placing.findViewById(R.id.square));
        View mark = placing.findViewById(R.id.l_img);
        long now = SystemClock.uptimeMillis();
        // Dragging from (10, 10) to (210, 110) moves the mark by 200 across, which its x shows
        // after idle.
        mark.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        mark.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 210, 110, 0));
        mark.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 210, 110, 0));
        idle();
        assertEquals(200, mark.getX(), 0);
        // Set turns the watermark switch on and shows the selected-watermark text.
        placing.findViewById(R.id.set).performClick();
        assertTrue(home.watermarkSwitch.isChecked());
        assertEquals(View.VISIBLE, home.waterSelectedText.getVisibility());

        // convert() returns a path to the output, which ImageIO reads as an image.
        BufferedImage frame = ImageIO.read(new File(convert()));
        // A corner pixel holds the solid green background.
        assertEquals(0xFF00FF00, frame.getRGB(99, 0));
        // The 512-wide square is drawn at 100 wide: the mark moved 200, 100 lies at about 39, 19.
        assertEquals(0xFF00FF00, frame.getRGB(5, 5));
        assertEquals(0xFF0000FF, frame.getRGB(48, 28));
        // Red is neither the background nor the mark, so this pixel shows the sticker drawn over
        // the background.
        assertEquals(0xFFFF0000, frame.getRGB(25, 40));
    }
}
