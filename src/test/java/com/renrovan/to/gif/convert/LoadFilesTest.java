package com.renrovan.to.gif.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.view.View;

import com.airbnb.lottie.LottieTask;

import java.util.concurrent.Executor;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

public class LoadFilesTest extends AppTestBase {
    @Test
    public void oneStickerIsPreviewedWithTheSettings() throws Throwable {
        // Each parse starts a second late, as with a large file, so the app must wait for it.
        withLottieExecutor(parse -> new Thread(() -> {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            parse.run();
        }).start(), this::previewOneStickerThenAddOne);
    }

    private void previewOneStickerThenAddOne() throws Exception {
        activity.findViewById(R.id.l_select_files).performClick();
        Intent picker = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        answerPicker(sticker("one.tgs"));
        waitFor(() -> !home.loadingDialog.isShowing());

        assertEquals(1, home.compositions.size());
        assertEquals(View.GONE, home.homeLayout.getVisibility());
        assertEquals(View.VISIBLE, home.outputLayout.getVisibility());
        assertEquals(View.VISIBLE, home.convertLayout.getVisibility());
        assertEquals(View.VISIBLE, home.favAnimation.getVisibility());
        assertSame(home.compositions.get(0), home.favAnimation.getComposition());
        assertEquals("1", home.folderEdit.getText().toString());

        load(true, sticker("two.tgs"));
        assertEquals("2 File Selected", home.fileSelectText.getText().toString());
    }

    @Test
    public void severalFilesAreCountedInvalidOnesReportedAndAddMoreAppends() throws Throwable {
        // Lottie parses on the calling thread, so each result is in before the app adds its
        // listeners and is handed to them twice: at once and again by the posted delivery.
        withLottieExecutor(Runnable::run, this::loadValidAndInvalidFiles);
    }

    /**
     * Runs the body with Lottie parsing on the given executor, then puts Lottie's own back.
     */
    private static void withLottieExecutor(Executor executor, ThrowingRunnable body) throws Throwable {
        Executor lottieExecutor = LottieTask.EXECUTOR;
        LottieTask.EXECUTOR = executor;
        try {
            body.run();
        } finally {
            LottieTask.EXECUTOR = lottieExecutor;
        }
    }

    private void loadValidAndInvalidFiles() throws Exception {
        load(false, sticker("a.tgs"), file("b.json", lottie(64, 64, 20), false), file("c.tgs", "not a sticker", true));
        assertEquals(2, home.compositions.size());
        assertEquals("2 File Selected", home.fileSelectText.getText().toString());
        assertEquals(View.VISIBLE, home.selectedLayout.getVisibility());
        assertEquals(View.GONE, home.favAnimation.getVisibility());
        assertEquals("1 Selected File Is Not Valid!", ShadowToast.getTextOfLatestToast());

        // Closing the picker keeps what was loaded.
        load(false);
        assertEquals(2, home.compositions.size());

        ShadowToast.reset();
        load(true, sticker("d.tgs"), file("e.json", "not a sticker", false));
        assertEquals(3, home.compositions.size());
        assertEquals("3 File Selected", home.fileSelectText.getText().toString());
        assertEquals("1 Selected File Is Not Valid!", ShadowToast.getTextOfLatestToast());
    }
}
