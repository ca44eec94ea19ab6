/*
 * Robolectric tests of the Convert tab's output settings. After a sticker is loaded, each test
 * clicks the format, size, speed, quality, folder or reset controls through AppTestBase's activity
 * and home. It then checks which rows show, which inputs are enabled, the text displayed and the
 * home fields that hold the choice (formatName, mimeType, fileExtension, backgroundColor,
 * watermarkBytes). Folder checks make real directories under the public Pictures directory so that
 * the number suggestion has something to skip.
 */
package com.renrovan.to.gif.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.material.slider.Slider;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class SettingsTest extends AppTestBase {
    @Test
    public void eachFormatSetsItsQualityRowPathAndSizeLock() throws Exception {
        load(false, sticker("a.tgs"));
        View quality = activity.findViewById(R.id.l_compress);
        TextView path = activity.findViewById(R.id.pathmain);
        // Webp keeps the quality row visible.
        activity.findViewById(R.id.r_webp).performClick();
        assertEquals(View.VISIBLE, quality.getVisibility());
        assertEquals("Webp", home.formatName);

        // mp4 hides the quality row and moves the path to the Movies folder. It also switches to
        // custom size with the width editable, and makes the colour choice unclickable.
        activity.findViewById(R.id.r_mp4).performClick();
        assertEquals(View.GONE, quality.getVisibility());
        assertEquals("video/mp4", home.mimeType);
        assertEquals("/Internel/Movies/TGS Converter/", path.getText().toString());
        assertTrue(home.customRadio.isChecked());
        assertTrue(home.widthEdit.isEnabled());
        assertFalse(home.colorRadio.isClickable());

        // Going back to the output radio restores .gif, the Pictures path and a clickable colour
        // choice.
        activity.findViewById(R.id.radio_output).performClick();
        assertEquals(".gif", home.fileExtension);
        assertEquals("/Internel/Pictures/TGS Converter/", path.getText().toString());
        assertTrue(home.colorRadio.isClickable());
    }

    @Test
    public void sizeSpeedAndQualityShowAsChosen() throws Exception {
        load(false, sticker("a.tgs"));
        activity.findViewById(R.id.r_custom).performClick();
        assertTrue(home.widthEdit.isEnabled() && home.heightEdit.isEnabled());
        // A width of 0 is replaced by 1 as soon as it is typed.
        home.widthEdit.setText("0");
        assertEquals("1", home.widthEdit.getText().toString());
        // Original size disables both size edits, and a click on the resolution row then only
        // shows a toast.
        activity.findViewById(R.id.radio_original).performClick();
        assertFalse(home.widthEdit.isEnabled() || home.heightEdit.isEnabled());
        activity.findViewById(R.id.l_resolution).performClick();
        assertEquals("Enable Custom Resolution Option to Edit", ShadowToast.getTextOfLatestToast());

        ((Slider) activity.findViewById(R.id.slider)).setValue(1.5f);
        // The speed text shows the slider value as a decimal: 1.5 shows as 1.5, and reset's 1
        // shows as 1.0.
        assertEquals("1.5", home.speedText.getText().toString());
        ((SeekBar) activity.findViewById(R.id.seekbar)).setProgress(35);
        assertEquals("35", home.seekText.getText().toString());

        // With the default colour option chosen, a click on the colour view only shows a toast.
        activity.findViewById(R.id.colorview).performClick();
        assertEquals("Custom Background Color Option is Currently Disabled!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleSuggestsTheFirstFreeFolderAndThePencilAndPathOpenTheNames() throws Exception {
        load(false, sticker("a.tgs"));
        File base = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "TGS Converter");
        // Folders 1 and 2 already exist under the default gif folder, so shuffle suggests 3, the
        // first free number.
        assertTrue(new File(base, "1").mkdirs() && new File(base, "2").mkdirs());
        activity.findViewById(R.id.shuffle).performClick();
        assertEquals("3", home.folderEdit.getText().toString());

        // Both the pencil and the path open the names dialog prefilled with the saved gif folder.
        // The reset before each click ensures the dialog checked is the one that click opened.
        for (int opener : new int[]{R.id.edit, R.id.pathmain}) {
            ShadowAlertDialog.reset();
            activity.findViewById(opener).performClick();
            EditText gif = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.p_gif);
            assertNotNull(gif);
            assertEquals("TGS Converter", gif.getText().toString());
        }
    }

    @Test
    public void resetRestoresTheDefaultSettings() throws Exception {
        load(false, sticker("a.tgs"), sticker("b.tgs"));
        activity.findViewById(R.id.r_webp).performClick();
        activity.findViewById(R.id.r_custom).performClick();
        home.widthEdit.setText("64");
        ((Slider) activity.findViewById(R.id.slider)).setValue(2);
        ((SeekBar) activity.findViewById(R.id.seekbar)).setProgress(10);
        // A one-byte array marks a watermark as chosen so that reset can be seen clearing it.
        home.watermarkBytes = new byte[1];

        // Reset restores speed 1, quality 80, width 512 with original size and the edit disabled,
        // gif output, no watermark, and the colour option with black. The two loaded compositions
        // are kept.
        activity.findViewById(R.id.l_reset).performClick();
        assertEquals(1f, home.speedSlider.getValue(), 0);
        assertEquals("1.0", home.speedText.getText().toString());
        assertEquals(80, home.qualitySeekBar.getProgress());
        assertEquals("512", home.widthEdit.getText().toString());
        assertFalse(home.widthEdit.isEnabled());
        assertTrue(((RadioButton) activity.findViewById(R.id.radio_original)).isChecked());
        assertTrue(home.outputRadio.isChecked());
        assertEquals("Gif", home.formatName);
        assertEquals(null, home.watermarkBytes);
        assertTrue(home.colorRadio.isChecked());
        assertEquals("#000000", home.backgroundColor);
        assertEquals(2, home.compositions.size());
    }
}
