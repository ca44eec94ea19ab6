// Replacement for the colour picker dialog library, which is not served. A small working dialog:
// it shows the default colour first, lets the user mix another with red, green and blue sliders,
// and hands the pick to the colour listener as the colour int and a "#RRGGBB" string; Cancel hands
// nothing.
package colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class ColorPickerDialog extends AlertDialog.Builder {
    public interface ColorListener {
        void onColorSelected(int color, String colorHex);
    }

    public ColorListener colorListener;
    public int defaultColor;

    public ColorPickerDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    public AlertDialog show() {
        Context context = getContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        View preview = new View(context);
        preview.setBackgroundColor(defaultColor | 0xFF000000);
        layout.addView(preview, LinearLayout.LayoutParams.MATCH_PARENT, 120);
        SeekBar[] channels = new SeekBar[3];
        int[] start = {Color.red(defaultColor), Color.green(defaultColor), Color.blue(defaultColor)};
        for (int c = 0; c < 3; c++) {
            channels[c] = new SeekBar(context);
            channels[c].setMax(255);
            channels[c].setProgress(start[c]);
            channels[c].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    preview.setBackgroundColor(colorOf(channels));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            layout.addView(channels[c]);
        }
        setView(layout);
        setNegativeButton("Cancel", null);
        setPositiveButton("OK", (dialog, which) -> {
            int color = colorOf(channels);
            colorListener.onColorSelected(color, String.format("#%06X", color & 0xFFFFFF));
        });
        return super.show();
    }

    private static int colorOf(SeekBar[] channels) {
        return Color.rgb(channels[0].getProgress(), channels[1].getProgress(), channels[2].getProgress());
    }
}
