/*
 * Robolectric tests of what a new MainActivity shows: its two tabs and their icon tints, the
 * default folder names it writes to preferences, the notice dialog shown on the first start only,
 * and the child count of the banner holder across successive launches. Later activities are built
 * inside the same test, so they see the preferences and state the first one left.
 */
package com.renrovan.to.gif.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartTest extends AppTestBase {
    @Test
    public void firstStartShowsTabsStoresDefaultsAndTheNoticeOnce() {
        TabLayout tabs = activity.findViewById(R.id.tab);
        assertEquals("Convert", tabs.getTabAt(0).getText().toString());
        assertEquals("More", tabs.getTabAt(1).getText().toString());
        assertNotNull(tabs.getTabAt(0).getIcon());
        assertNotNull(tabs.getTabAt(1).getIcon());
        assertEquals(0, activity.viewPager.getCurrentItem());
        tabs.getTabAt(1).select();
        // Selecting the second tab tints its icon white and the first tab's icon the primary dark
        // colour, both with SRC_IN.
        assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN), tabs.getTabAt(1).getIcon().getColorFilter());
        assertEquals(new PorterDuffColorFilter(ContextCompat.getColor(activity, R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN),
                tabs.getTabAt(0).getIcon().getColorFilter());

        // On first start both folder preferences default to TGS Converter.
        assertEquals("TGS Converter", activity.prefs.getString("p_gif", ""));
        assertEquals("TGS Converter", activity.prefs.getString("p_mp4", ""));
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        assertEquals("Important Notice", shadowOf(notice).getTitle().toString());

        // An email app answers mailto: Send Email opens it.
        installMailApp();
        // The notice's neutral button starts a mailto: intent.
        notice.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals("mailto:", email.getDataString());

        // A second activity built afterwards shows no dialog, so the notice appears once.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theBannerStandInComesEveryOtherTimeTheHomeViewIsMade() {
        // The first launch's banner holder is empty, the second holds one view and the third is
        // empty again.
        LinearLayout first = activity.findViewById(R.id.l_adview);
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout next = second.findViewById(R.id.l_adview);
        assertEquals(0, first.getChildCount());
        assertEquals(1, next.getChildCount());
        assertFalse(Robolectric.buildActivity(MainActivity.class).setup().get().<LinearLayout>findViewById(R.id.l_adview).getChildCount() > 0);
    }
}
