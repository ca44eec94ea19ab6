/*
 * Settings tab that shows and edits the output folders for converted GIF and MP4 files, and offers
 * share and feedback actions. onCreateView fills pathview from the activity's shared preferences
 * (keys p_gif and p_mp4) and wires the three rows, with the path row opening showPathDialog. A
 * confirmed dialog writes both folder names back to those preferences and pushes the matching path
 * into the HomeFragment on page 0 of the activity's pager.
 */
package app.convert.home;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.renrovan.to.gif.convert.MainActivity;
import com.renrovan.to.gif.convert.R;

public class SettingsFragment extends Fragment {
    /**
     * Assigned in onCreateView; showPathDialog writes to it, which works because the dialog is
     * only opened from a listener attached after that assignment.
     */
    public TextView pathview;

    /**
     * Builds a folder-name dialog prefilled from the saved preferences; nothing is stored or shown
     * elsewhere until the set button passes validation.
     */
    public void showPathDialog() {

        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();

        View view = getLayoutInflater().inflate(R.layout.path, null);

        alertDialog.setView(view);
        // Transparent window background so only the inflated layout's own drawing is visible.
        alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        alertDialog.setCanceledOnTouchOutside(true);

        EditText gif = view.findViewById(R.id.p_gif);
        EditText mp4 = view.findViewById(R.id.p_mp4);
        TextView set = view.findViewById(R.id.set);

        // Empty default when no folder has been saved yet.
        gif.setText(((MainActivity) getActivity()).prefs.getString("p_gif", ""));
        mp4.setText(((MainActivity) getActivity()).prefs.getString("p_mp4", ""));

        set.setOnClickListener(v -> {

            // Whitespace-only input counts as empty here because of the trim.
            if (gif.getText().toString().trim().isEmpty() || mp4.getText().toString().trim().isEmpty()) {
                Toast.makeText(getActivity(), "Input Is Empty! Try Again", Toast.LENGTH_SHORT).show();
            } else if (gif.getText().toString().contains("/") || mp4.getText().toString().contains("/")) {
                // Any slash rejects the input, so each value must be a single folder name; for
                // example "a/b" fails while "clips" passes.
                Toast.makeText(getActivity(), "Enter Valid Folder Name", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), "Done", Toast.LENGTH_SHORT).show();
                // Example: gif "stickers" and mp4 "clips" give two lines,
                // /Internel/Pictures/stickers and /Internel/Movies/clips.
                pathview.setText("/Internel/Pictures/" + gif.getText() + "\n" + "/Internel/Movies/" + mp4.getText());

                // instantiateItem on the pager's adapter yields the fragment at position 0 so its
                // path label can be updated; the cast requires that page to be a HomeFragment.
                HomeFragment homeFragment = (HomeFragment) ((MainActivity) getActivity()).viewPager.getAdapter().instantiateItem(((MainActivity) getActivity()).viewPager, 0);

                // The home label shows only the folder for the currently selected output format,
                // with a trailing slash.
                if (homeFragment.mp4Radio.isChecked()) {
                    homeFragment.pathText.setText("/Internel/Movies/" + mp4.getText() + "/");
                } else {
                    homeFragment.pathText.setText("/Internel/Pictures/" + gif.getText() + "/");
                }

                ((MainActivity) getActivity()).prefs.edit().putString("p_gif", gif.getText().toString()).apply();
                ((MainActivity) getActivity()).prefs.edit().putString("p_mp4", mp4.getText().toString()).apply();

                // Called only after the label and both preferences already hold the new names.
                homeFragment.suggestOutputIndex();

                // Reached only on success; failed validation leaves the dialog open with a toast.
                alertDialog.dismiss();
            }
        });


        alertDialog.show();
    }

    @Override

    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle) {

        // attachToRoot is false because the fragment framework attaches the returned view itself.
        View fragment = layoutinflater.inflate(R.layout.setting_frag, viewgroup, false);

        LinearLayout share = fragment.findViewById(R.id.l_share);
        LinearLayout feedback = fragment.findViewById(R.id.feedback);
        LinearLayout path = fragment.findViewById(R.id.l_path);

        pathview = fragment.findViewById(R.id.path);

        // Same two-line format the dialog writes, so the summary reads the same before and after
        // an edit; empty preferences leave just the base folders.
        pathview.setText("/Internel/Pictures/" + ((MainActivity) getActivity()).prefs.getString("p_gif", "") + "\n" + "/Internel/Movies/" + ((MainActivity) getActivity()).prefs.getString("p_mp4", ""));


        share.setOnClickListener(v -> {
            // Plain-text share offered through the system chooser.
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, "TGS to Gif, TGS to WebP Converter Tool :-\nhttps://play.google.com/store/apps/details?id=com.renrovan.to.gif.convert\nInstall Now");
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, "share"));
        });

        feedback.setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsFragment.this.getActivity(), R.style.AlertDialogTheme);
            builder.setTitle(Html.fromHtml("<font color='#000000'>Contact Us - Send Feedback</font>"));
            builder.setMessage(Html.fromHtml("<font color='#000000'>You can share your honorable opinion, problem you find in this app and your feedbacks to help us so that we can improves our App \nat Email:\nfeedback@mail.example\n\nThankyou</font>"));
            builder.setNeutralButton(Html.fromHtml("<font color='#000000'>Send Email</font>"), (dialog, which) -> {
                // ACTION_SENDTO with a mailto: URI limits the handlers to email apps.
                Intent intent = new Intent(Intent.ACTION_SENDTO); // it's not ACTION_SEND
                intent.setData(Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, "myFeedback");
                // Without a handler for mailto nothing is started, avoiding the exception
                // startActivity would throw; the tap then does nothing.
                if (intent.resolveActivity(SettingsFragment.this.getActivity().getPackageManager()) != null) {
                    SettingsFragment.this.startActivity(intent);
                }
            });
            builder.setPositiveButton(Html.fromHtml("<font color='#000000'>Copy Email</font>"), (dialog, which) -> {
                // Gets a handle to the clipboard service.
                ClipboardManager clipboard = (ClipboardManager) SettingsFragment.this.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the address as a plain-text clip, then confirms with a toast.
                ClipData clip = ClipData.newPlainText("Copied Text", "feedback@mail.example");
                clipboard.setPrimaryClip(clip);
                Toast.makeText(SettingsFragment.this.getActivity(), "Email Copied in Clipboard", Toast.LENGTH_SHORT).show();
            });
            builder.create().show();
        });

        path.setOnClickListener(v -> SettingsFragment.this.showPathDialog());

        return fragment;
    }

    /**
     * Adds nothing beyond the superclass.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

}
