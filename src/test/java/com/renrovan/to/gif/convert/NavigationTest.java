/*
 * Robolectric tests that drive MainActivity through the activity, home view and helpers of
 * AppTestBase (load, sticker, idle, installMailApp). They check how back presses, the folder-names
 * dialog, sharing and feedback, storage permission results and pausing change the views, the
 * preferences, the intents started and the toasts shown. Dialogs and toasts are read back through
 * Robolectric shadows. Where a dialog button's effect is checked, idle() runs between the click
 * and the asserts so work it posted has run.
 */
package com.renrovan.to.gif.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

public class NavigationTest extends AppTestBase {
    @Test
    public void backLeavesMoreThenResetsAResultThenAsksToExit() throws Exception {
        // From the second page, back only returns to the first page.
        activity.viewPager.setCurrentItem(1);
        activity.onBackPressed();
        assertEquals(0, activity.viewPager.getCurrentItem());

        // With a sticker loaded, back on the first page clears the result: the output hides, home
        // shows and the compositions list is emptied.
        load(false, sticker("a.tgs"));
        activity.onBackPressed();
        assertEquals(View.GONE, home.outputLayout.getVisibility());
        assertEquals(View.VISIBLE, home.homeLayout.getVisibility());
        assertTrue(home.compositions.isEmpty());

        // With nothing loaded, back asks before leaving, and only the positive button finishes the
        // activity.
        activity.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do You Want to Exit?", shadowOf(exit).getMessage().toString());
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theFolderNamesDialogRefusesBadNamesAndSavesGoodOnesForBothTabs() throws Exception {
        load(false, sticker("a.tgs"));
        activity.viewPager.setCurrentItem(1);
        activity.findViewById(R.id.l_path).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText gif = dialog.findViewById(R.id.p_gif);
        EditText mp4 = dialog.findViewById(R.id.p_mp4);
        // Each row gives a gif name, an mp4 name and the expected toast. A blank gif name is
        // refused as empty and a name with a slash as invalid; in both cases the dialog stays
        // open.
        String[][] refused = {{" ", "Clips", "Input Is Empty! Try Again"}, {"Gifs", "a/b", "Enter Valid Folder Name"}};
        for (String[] names : refused) {
            gif.setText(names[0]);
            mp4.setText(names[1]);
            dialog.findViewById(R.id.set).performClick();
            assertEquals(names[2], ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing());
        }
        // A Gifs/1 folder already exists under Pictures, so after saving, folderEdit shows 2
        // rather than 1.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Gifs/1").mkdirs());
        gif.setText("Gifs");
        mp4.setText("Clips");
        dialog.findViewById(R.id.set).performClick();
        assertFalse(dialog.isShowing());
        // The More tab shows both folders, the gif one under Pictures and the mp4 one under
        // Movies, while the Convert tab's path takes the gif folder.
        assertEquals("/Internel/Pictures/Gifs\n/Internel/Movies/Clips", ((TextView) activity.findViewById(R.id.path)).getText().toString());
        assertEquals("/Internel/Pictures/Gifs/", home.pathText.getText().toString());
        assertEquals("Clips", activity.prefs.getString("p_mp4", ""));
        assertEquals("2", home.folderEdit.getText().toString());
    }

    @Test
    public void moreSharesTheAppAndTakesFeedback() {
        activity.viewPager.setCurrentItem(1);
        activity.findViewById(R.id.l_share).performClick();
        // The share intent is read from the EXTRA_INTENT of the intent that was started, and it
        // must name this package's id.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.renrovan.to.gif.convert"));

        // installMailApp lets a mailto: intent resolve, so the feedback dialog's neutral button
        // can start one.
        installMailApp();
        activity.findViewById(R.id.feedback).performClick();
        AlertDialog feedback = ShadowAlertDialog.getLatestAlertDialog();
        // Neutral starts a mailto: intent whose first EXTRA_EMAIL is the feedback address.
        feedback.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals("mailto:", email.getDataString());
        assertEquals("feedback@mail.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // With the dialog opened again, the positive button puts the same address on the clipboard
        // and toasts about it.
        activity.findViewById(R.id.feedback).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("feedback@mail.example", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Email Copied in Clipboard", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aGrantedStoragePermissionOpensThePickerAndARefusalSaysItIsRequired() {
        String[] storage = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
        // Request code 1000 with both storage permissions granted opens the document picker at
        // once.
        activity.onRequestPermissionsResult(1000, storage, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // A single denied result is enough to toast the refusal, and no further picker is started.
        activity.onRequestPermissionsResult(1000, storage, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Storage Permission Required!", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void pausingStopsThePreviewAndAPressedButtonSpringsBack() throws Exception {
        long now = SystemClock.uptimeMillis();
        // A press shrinks the convert button to 0.95 of its size. Idling the main looper for 300
        // ms lets the scale animation finish before each check.
        home.convertLayout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(0.95f, home.convertLayout.getScaleX(), 0.001);
        // Releasing the press springs the button back to full scale.
        home.convertLayout.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(1f, home.convertLayout.getScaleX(), 0.001);

        // With a sticker loaded, pause then resume restarts the preview, and a pause on its own
        // leaves it stopped.
        load(false, sticker("a.tgs"));
        controller.pause().resume();
        assertTrue(home.favAnimation.isAnimating());
        controller.pause();
        assertFalse(home.favAnimation.isAnimating());
    }
}
