package com.renrovan.to.gif.convert;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import app.convert.home.HomeFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPOutputStream;

/**
 * Starts MainActivity as its host does and plays the user's part: taps, and the document picker's
 * answers handed back as the picker's results.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    public HomeFragment home;

    @Before
    public void startApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        home = (HomeFragment) activity.pagerAdapter.fragments.get(0);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets background work run and the main looper's clock move on until the condition holds.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 120_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * Makes an email app answer mailto: links.
     */
    public void installMailApp() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addDataScheme("mailto");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName mail = new ComponentName("mail.app", "mail.app.Compose");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(mail, filter);
    }

    /**
     * Answers the picker that was opened last with these documents, or closes it when there are
     * none.
     */
    public void answerPicker(Uri... uris) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Intent data = new Intent();
        if (uris.length > 0) {
            data.setData(uris[0]);
            ClipData clip = ClipData.newRawUri("", uris[0]);
            for (int i = 1; i < uris.length; i++) {
                clip.addItem(new ClipData.Item(uris[i]));
            }
            data.setClipData(clip);
        }
        shadowOf(activity).receiveResult(request.intent, uris.length > 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
    }

    /**
     * Taps Select Files (or Add More) and answers the picker, then waits until the files are in.
     */
    public void load(boolean add, Uri... uris) throws InterruptedException {
        activity.findViewById(add ? R.id.l_addmore : R.id.l_select_files).performClick();
        answerPicker(uris);
        if (uris.length > 0) {
            waitFor(() -> !home.loadingDialog.isShowing());
        }
    }

    /**
     * A Lottie animation of the given size and frame count: a red square that moves on a
     * transparent field.
     */
    public static String lottie(int width, int height, int frames) {
        return "{\"v\":\"5.7.4\",\"fr\":30,\"ip\":0,\"op\":" + frames + ",\"w\":" + width + ",\"h\":" + height
                + ",\"layers\":[{\"ty\":4,\"ind\":1,\"ip\":0,\"op\":" + frames + ",\"st\":0,\"ks\":{"
                + "\"p\":{\"a\":1,\"k\":[{\"t\":0,\"s\":[" + width / 4 + "," + height / 2 + ",0]},{\"t\":" + frames
                + ",\"s\":[" + width * 3 / 4 + "," + height / 2 + ",0]}]}},\"shapes\":["
                + "{\"ty\":\"rc\",\"p\":{\"a\":0,\"k\":[0,0]},\"s\":{\"a\":0,\"k\":[" + width / 4 + "," + height / 4
                + "]},\"r\":{\"a\":0,\"k\":0}},"
                + "{\"ty\":\"fl\",\"c\":{\"a\":0,\"k\":[1,0,0,1]},\"o\":{\"a\":0,\"k\":100}}]}]}";
    }

    /**
     * Writes text to a file in the app's files folder, gzipped as a .tgs sticker when asked.
     */
    public Uri file(String name, String text, boolean gzip) throws IOException {
        File file = new File(activity.getFilesDir(), name);
        try (OutputStream out = gzip ? new GZIPOutputStream(new FileOutputStream(file)) : new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return Uri.fromFile(file);
    }

    public Uri sticker(String name) throws IOException {
        return file(name, lottie(100, 80, 30), true);
    }

    /**
     * Taps Convert and waits for the result dialog; gives the path it names as saved.
     */
    public String convert() throws InterruptedException {
        activity.findViewById(R.id.text_convert).performClick();
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != progress);
        TextView saved = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.path);
        return saved.getText().toString().replace("Saved In: ", "");
    }
}
