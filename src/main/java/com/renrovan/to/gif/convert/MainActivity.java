/*
 * Hosts a two-page tab pager (a convert page and a settings page) and seeds shared preferences on
 * first launch. onCreate fills the adapter's parallel fragment and title lists before attaching
 * it, then adds tab icons and a tint listener, styles the window and shows a one-time notice
 * guarded by a preference flag. onBackPressed and onRequestPermissionsResult both reach the
 * convert page through instantiateItem at position 0 and then change its public fields directly,
 * so that page must stay at index 0. Back first returns to page 0, then closes an open result
 * view, and only after that asks whether to exit.
 */
package com.renrovan.to.gif.convert;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentPagerAdapter;

import app.convert.home.HomeFragment;
import app.convert.home.SettingsFragment;
import app.convert.home.TabPagerAdapter;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

public class MainActivity extends AppCompatActivity {
    /**
     * Private "sp" preferences; HomeFragment's folder label is read from the "p_gif" key here.
     */
    public SharedPreferences prefs;

    public ViewPager viewPager;
    public TabPagerAdapter pagerAdapter;

    @Override
    public void onBackPressed() {
        // From any page other than the first, back only switches to page 0.
        if (viewPager.getCurrentItem() != 0) {
            viewPager.setCurrentItem(0);
        } else {
            // Position 0 must hold a HomeFragment or this cast throws.
            final HomeFragment fragment = (HomeFragment) pagerAdapter.instantiateItem(viewPager, 0);
            // A visible output layout means a result is on screen, so back resets the controls to
            // their defaults and returns to the home layout instead of leaving: speed 1, quality
            // 80, 512 by 512 with the size fields locked, no watermark, and a black background.
            if (fragment.outputLayout.getVisibility() == View.VISIBLE) {
                fragment.compositions.clear();
                fragment.speedSlider.setValue(1);
                fragment.qualitySeekBar.setProgress(80);
                fragment.speedText.setText("1.0");
                fragment.rootLayout.setBackgroundResource(R.color.white);
                fragment.waterSelectedText.setVisibility(View.GONE);
                fragment.outputLayout.setVisibility(View.GONE);
                fragment.homeLayout.setVisibility(View.VISIBLE);
                fragment.widthEdit.setText("512");
                fragment.heightEdit.setText("512");
                fragment.widthEdit.setEnabled(false);
                fragment.heightEdit.setEnabled(false);
                fragment.currentIndex = 0;
                fragment.originalRadio.setChecked(true);
                fragment.outputRadio.setChecked(true);
                fragment.favAnimation.pauseAnimation();
                fragment.convertLayout.setVisibility(View.GONE);
                fragment.watermarkBytes = null;
                fragment.watermarkSwitch.setChecked(false);
                fragment.selectedLayout.setVisibility(View.GONE);
                fragment.addText.setVisibility(View.VISIBLE);
                fragment.resetText.setVisibility(View.VISIBLE);
                fragment.colorRadio.setClickable(true);
                fragment.colorRadio.setChecked(true);
                fragment.backgroundColor = "#000000";
                // Rebuilds the save path from the "p_gif" preference, so a folder value of "X"
                // gives "/Internel/Pictures/X/".
                fragment.pathText.setText("/Internel/Pictures/" + ((MainActivity)
                        fragment.getActivity()).prefs.getString("p_gif", "") + "/");
                // Tints the preview black to match the backgroundColor of "#000000" set above.
                fragment.colorPreview.setColorFilter(Color.BLACK, PorterDuff.Mode.DST_ATOP);
            } else {
                // With nothing left to close, a confirmation dialog appears; "No" only dismisses
                // it.
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                builder.setTitle(Html.fromHtml("<font color='#000000'>Close App</font>"));
                builder.setMessage(Html.fromHtml("<font color='#000000'>Do You Want to Exit?</font>"));
                builder.setNegativeButton(Html.fromHtml("<font color='#000000'>No</font>"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
                builder.setPositiveButton(Html.fromHtml("<font color='#000000'>Yes</font>"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // finishAffinity closes this task's activities, then killProcess ends the
                        // process itself.
                        MainActivity.this.finishAffinity();
                        Process.killProcess(Process.myPid());
                    }
                });
                builder.create().show();
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);

        prefs = getSharedPreferences("sp", Context.MODE_PRIVATE);
        // Seeding runs only while "p_gif" is empty, and it also rewrites "p_mp4" and "ad" on that
        // same condition.
        if (prefs.getString("p_gif", "").equals("")) {
            prefs.edit().putString("p_gif", "TGS Converter").apply();
            prefs.edit().putString("p_mp4", "TGS Converter").apply();
            prefs.edit().putBoolean("ad", true).apply();
        }

        // With this behavior, only the page on screen reaches the resumed state.
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        HomeFragment homeFragment = new HomeFragment();
        // Fragments and titles are added in matching order, so index 0 is the convert page and
        // index 1 is the settings page; getTabAt and instantiateItem rely on this order.
        pagerAdapter.fragments.add(homeFragment);
        pagerAdapter.titles.add("Convert");
        SettingsFragment settingsFragment = new SettingsFragment();
        pagerAdapter.fragments.add(settingsFragment);
        pagerAdapter.titles.add("More");

        setContentView(R.layout.activity_main);
        viewPager = findViewById(R.id.viewpaer_main);
        TabLayout tabs = findViewById(R.id.tab);

        viewPager.setAdapter(pagerAdapter);
        // Stops the parent from dispatching saved-state save and restore to the pager.
        viewPager.setSaveFromParentEnabled(false);
        // Tabs are created from the adapter's titles here, so the icons can only be set after this
        // call.
        tabs.setupWithViewPager(viewPager);
        tabs.getTabAt(0).setIcon(R.drawable.convert);
        tabs.getTabAt(1).setIcon(R.drawable.ic_round_settings_24);

        // Tints the tab icon white when selected and dark when unselected
        TabLayout.OnTabSelectedListener tabListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int selectedColor = ContextCompat.getColor(getApplicationContext(), R.color.white);
                // Any exception while tinting, such as one from a tab with no icon, is caught and
                // ignored so that tab selection still completes.
                try {
                    if (tab != null) {
                        tab.getIcon().setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                int selectedColor = ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark);
                try {
                    if (tab != null) {
                        tab.getIcon().setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    }
                } catch (Exception e) {

                }
            }
        };
        tabs.addOnTabSelectedListener(tabListener);

        // Initializes analytics for this context; the returned instance is not kept.
        FirebaseAnalytics.getInstance(this);

        Window window = getWindow();
        Drawable background = getResources().getDrawable(R.drawable.gradient_tab);
        // The status bar color only takes effect with this flag; a transparent bar lets the
        // gradient window background show behind it.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(android.R.color.transparent));
        window.setBackgroundDrawable(background);

        if (prefs.getString("beta", "").equals("")) {
            // The flag is stored before the dialog shows, so the notice appears only once even if
            // the dialog never completes.
            prefs.edit().putString("beta", "x").apply();
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
            builder.setTitle(Html.fromHtml("<font color='#000000'>Important Notice</font>"));
            builder.setMessage(Html.fromHtml("<font color='#000000'>App is currently in BETA. \nYou can share your honorable opinion, " +
                    "problem you find in this app and your feedbacks to help us so that we can improves our App \n" +
                    "at Email:\nfeedback@converter.example\n\nThankyou</font>"));
            builder.setNegativeButton(Html.fromHtml("<font color='#000000'>Close</font>"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
            builder.setNeutralButton(Html.fromHtml("<font color='#000000'>Send Email</font>"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    String[] addresses = {"feedback@converter.example"};
                    // SENDTO with a bare "mailto:" URI limits the match to email apps.
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse("mailto:"));
                    intent.putExtra(Intent.EXTRA_EMAIL, addresses);
                    intent.putExtra(Intent.EXTRA_SUBJECT, "myFeedback");

                    // Verify that the intent will resolve to an activity
                    if (intent.resolveActivity(MainActivity.this.getPackageManager()) != null) {
                        startActivity(intent);
                    }
                }
            });
            // The dialog is not cancelable, so it closes only through one of its two buttons.
            builder.setCancelable(false);
            builder.create().show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked and requestCode is ignored; an empty result array, as
        // from an interrupted request, is treated as a denial.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // perform action when allow permission success
            HomeFragment f = (HomeFragment) pagerAdapter.instantiateItem(viewPager, 0);
            // Once permission is granted, the convert page's file picking is resumed with argument
            // 1.
            f.pickFiles(1);
        } else {
            Toast.makeText(this.getApplicationContext(), "Storage Permission Required!", Toast.LENGTH_SHORT).show();
        }
    }
}
