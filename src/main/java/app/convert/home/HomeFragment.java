package app.convert.home;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.SwitchCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.FileProvider;

import app.convert.home.encoder.FilePathUtils;
import app.convert.home.encoder.GifEncoder;
import app.convert.home.encoder.WebpEncoder;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import colorpicker.ColorPickerDialog;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieTask;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.slider.Slider;
import com.homesoft.encoder.Mp4FrameMuxer;
import com.homesoft.encoder.Muxer;
import com.homesoft.encoder.MuxerConfig;
import com.renrovan.to.gif.convert.MainActivity;
import com.renrovan.to.gif.convert.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.zip.GZIPInputStream;

/**
 * Settings and conversion state sit in public fields that are read both by UI listeners and by the
 * AsyncTask runnables below; none of them is synchronized. While a run reads the widgets, the
 * progress dialog, which a touch outside it cannot close, covers the screen.
 */
public class HomeFragment extends Fragment {
    public RadioButton mp4Radio;
    public RadioButton customRadio;
    public LinearLayout selectFilesLayout;
    public EditText widthEdit;
    public EditText heightEdit;
    public RadioGroup outputGroup;
    public EditText folderEdit;
    public LinearLayout homeLayout;
    public LinearLayout outputLayout;
    public LottieAnimationView favAnimation;
    public TextView pathText;
    public LinearLayout convertLayout;
    public TextView fileSelectText;
    public TextView addText;
    public TextView resetText;
    public LinearLayout selectedLayout;
    public LinearLayout compressLayout;
    public SeekBar qualitySeekBar;
    public Slider speedSlider;
    public AlertDialog progressDialog;
    public TextView progressText;
    /**
     * Parsed animations, in the order their parse results arrived. The first picker clears the
     * list and the add picker appends to it. convertFrames reads it through currentIndex, so it
     * must hold at least one entry before a conversion starts or the watermark dialog opens.
     */
    public ArrayList<LottieComposition> compositions = new ArrayList<>();
    /**
     * Bitmaps captured for the composition being encoded. convertFrames clears the list at the
     * start of each file and hands the whole list to one encoder, so only one file's frames are
     * held at a time.
     */
    public ArrayList<Bitmap> frames = new ArrayList<>();
    /**
     * mimeType, formatName and fileExtension are changed together by the output group listener and
     * start as the GIF triple. formatName and fileExtension build file names such as Gif_1.gif,
     * and mimeType is the MediaStore type for images and the type used for sharing.
     */
    public String mimeType = "image/gif";
    public String formatName = "Gif";
    public String fileExtension = ".gif";
    /**
     * Hex color kept as text and parsed with Color.parseColor each time it is used; it fills frame
     * backgrounds only while colorRadio is unchecked.
     */
    public String backgroundColor = "#000000";
    public ImageView colorPreview;
    public TextView seekText;
    public RadioButton outputRadio;
    public RadioButton originalRadio;
    public RadioButton colorRadio;
    /**
     * Position in compositions of the file now being converted. The convert click and the end of
     * the last file set it back to 0, and the progress text shows it plus one.
     */
    public int currentIndex = 0;
    /**
     * Only the size matters, since it is the run token. A run captures the size when it starts and
     * keeps working only while the size is unchanged, and each dismissal of the progress dialog
     * adds an entry. For example, the first run captures 0; closing its dialog makes the size 1,
     * so its loops stop at their next check; the next run then captures 1.
     */
    public ArrayList<Boolean> finishedTasks = new ArrayList<>();
    public CoordinatorLayout rootLayout;
    public SwitchCompat watermarkSwitch;
    public LinearLayout watermarkLayout;
    /**
     * Running product of every scale factor that ScaleListener reports. It is never reset, so a
     * second pinch continues from the zoom the first one left.
     */
    public float zoomFactor = 1.0f;
    public ScaleGestureDetector scaleDetector;
    /**
     * PNG bytes of the watermark as positioned in the dialog's preview square. null means no
     * watermark, and convertFrames uses the bytes only when watermarkSwitch is on as well.
     */
    public byte[] watermarkBytes = null;
    /**
     * Size of the watermark preview square: first the output or animation size, then scaled so its
     * longer side is 512.
     */
    public double watermarkWidth, watermarkHeight;
    public AlertDialog loadingDialog;
    /**
     * Target of the latest createOutputStream call. Below Android Q it is a bare file path whose
     * getPath returns that path; from Q on it is the MediaStore content Uri. The media scan,
     * preview, path text and share code all read it afterwards.
     */
    public Uri outputUri;
    public LottieAnimationView previewAnimation;

    public View rootView = null;
    /**
     * The x coordinates of the first two pointers followed by their y coordinates, stored when a
     * second finger goes down and cleared on any lift.
     */
    public float[] pointerCoords = null;
    /**
     * 0 when idle, 1 while dragging with one finger, and 2 while pinching with two fingers that
     * started more than 10 px apart.
     */
    public int touchMode = 0;
    public final PointF startPoint = new PointF();
    public final PointF midPoint = new PointF();
    public float initialSpacing = 1f;
    /**
     * View position minus the raw touch point at ACTION_DOWN. Adding the current raw point during
     * a move keeps the finger over the same spot of the view.
     */
    public float dragOffsetX, dragOffsetY;
    /**
     * Set once a finger lifts; moves are ignored from then until the next ACTION_DOWN.
     */
    public boolean touchUp;

    public TextView waterSelectedText;
    public TextView speedText;
    /**
     * filePicker replaces the loaded files, addFilePicker appends to them, and watermarkPicker
     * picks one image. All three are registered in onCreateView and launched from click listeners.
     */
    public ActivityResultLauncher<String[]> filePicker;
    public ActivityResultLauncher<String[]> addFilePicker;
    public ActivityResultLauncher<String[]> watermarkPicker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Puts into folderEdit the smallest positive n for which <public dir>/<saved folder>/n is not
     * an existing directory. It uses Movies with the p_mp4 preference when mp4Radio is checked,
     * and Pictures with p_gif otherwise. If folders 1 and 2 exist, the field gets 3.
     */
    public void suggestOutputIndex() {
        if (!mp4Radio.isChecked()) {
            int index = 1;

            String path1 = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + ((MainActivity) getActivity()).prefs.getString("p_gif", "") + "/" + index;
            // A path that exists as a plain file, not a directory, still counts as free, because
            // only directories are tested.
            if (!FilePathUtils.fileExists(path1) || !new File(path1).isDirectory()) {
                folderEdit.setText(String.valueOf(index));
            } else {
                index++;
                // Loops without a bound, with one File check per index, until an index has no
                // directory; the path is rebuilt from the radio state each time.
                while (true) {
                    String path = Environment.getExternalStoragePublicDirectory(
                            mp4Radio.isChecked() ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES) +
                            "/" + ((MainActivity) getActivity()).prefs.getString(mp4Radio.isChecked() ? "p_mp4" : "p_gif", "") +
                            "/" + index;

                    if (!FilePathUtils.fileExists(path) || !new File(path).isDirectory()) {
                        folderEdit.setText(String.valueOf(index));
                        break;
                    }
                    index++;
                }
            }
        } else {
            // The same search, made under Movies with the p_mp4 folder.
            int index = 1;

            String path1 = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + "/" + ((MainActivity) getActivity()).prefs.getString("p_mp4", "") + "/" + index;
            if (!FilePathUtils.fileExists(path1) || !new File(path1).isDirectory()) {
                folderEdit.setText(String.valueOf(index));
            } else {
                index++;
                while (true) {
                    String path = Environment.getExternalStoragePublicDirectory(
                            mp4Radio.isChecked() ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES) +
                            "/" + ((MainActivity) getActivity()).prefs.getString(mp4Radio.isChecked() ? "p_mp4" : "p_gif", "") +
                            "/" + index;

                    if (!FilePathUtils.fileExists(path) || !new File(path).isDirectory()) {
                        folderEdit.setText(String.valueOf(index));
                        break;
                    }
                    index++;
                }
            }
        }
    }


    /**
     * Opens the stream that the encoder writes into and records its target in outputUri. The
     * folder name comes from folderEdit, which the convert click has checked to be non-blank, free
     * of slashes and not yet a directory, so the first name tried is normally free.
     */
    public final OutputStream createOutputStream() throws FileNotFoundException {
        OutputStream fos;
        // Below Android Q the public directory is written through java.io, which needs the storage
        // permissions requested in requestFilePick.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            File directory =
                    Environment.getExternalStoragePublicDirectory(
                            mp4Radio.isChecked() ? Environment.DIRECTORY_MOVIES + "/" + ((MainActivity) getActivity()).prefs.getString("p_mp4", "") + "/" + folderEdit.getText().toString() :
                                    Environment.DIRECTORY_PICTURES + "/" + ((MainActivity) getActivity()).prefs.getString("p_gif", "") + "/" + folderEdit.getText().toString());
            if (!directory.isDirectory()) {
                // mkdirs creates the saved folder and the numbered folder together. Its result is
                // not checked, so a failure shows up as a FileNotFoundException from the stream.
                directory.mkdirs();
            }
            File file = new File(directory.toString(), formatName + "_1" + fileExtension);
            // The names tried are formatName_1, then _1 again, then _2, _3 and so on, so the file
            // gets the smallest free number. With Gif_1.gif and Gif_2.gif present, Gif_3.gif is
            // written.
            int index = 1;
            while (file.exists()) {
                file = new File(directory, formatName + "_" + index + fileExtension);
                index++;
            }
            outputUri = Uri.parse(file.toString());
            // The stream creates or truncates the file, and the caller must close it.
            fos = new FileOutputStream(file);
        } else {
            // From Android Q on, a MediaStore row is inserted instead. RELATIVE_PATH places it
            // under the Movies or Pictures subfolder, which MediaStore creates as needed.
            final ContentResolver resolver = getActivity().getContentResolver();
            final ContentValues contentValues = new ContentValues();
            Uri imageUri;
            if (mp4Radio.isChecked()) {
                contentValues.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + File.separator + ((MainActivity) getActivity()).prefs.getString("p_mp4", "") + "/" + folderEdit.getText().toString());
                // TITLE and DISPLAY_NAME both call getNextFileName. Nothing is created between the
                // two calls, so both get the same name.
                contentValues.put(MediaStore.MediaColumns.TITLE, getNextFileName());
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, getNextFileName());
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
                // DATE_ADDED is stored in seconds and DATE_TAKEN in milliseconds, matching the
                // units of those MediaStore columns.
                contentValues.put(MediaStore.Video.VideoColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
                contentValues.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());

                imageUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else {

                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, getNextFileName());
                contentValues.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + ((MainActivity) getActivity()).prefs.getString("p_gif", "") + "/" + folderEdit.getText().toString());

                imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            }
            // insert returns the content Uri of the new row, or null on failure; on null,
            // requireNonNull throws a NullPointerException out of this method. A
            // FileNotFoundException from openOutputStream goes to the caller.
            outputUri = resolver.insert(imageUri, contentValues);
            fos = resolver.openOutputStream(Objects.requireNonNull(outputUri));
        }
        return fos;
    }


    /**
     * add1or2 equal to 1 opens the picker that replaces the selection; any other value opens the
     * one that appends. When a permission is missing, only the request is made and no picker
     * opens, so the user has to tap again after granting it.
     */
    public final void requestFilePick(int add1or2) {
        // Storage permissions are requested only below Q,
        // since from Q on output goes through MediaStore. 1000 is the request code.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && (ContextCompat.checkSelfPermission(getActivity(), "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_DENIED || ContextCompat.checkSelfPermission(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_DENIED)) {
            Toast.makeText(getActivity(), "Allow Storage Permission", Toast.LENGTH_SHORT).show();
            ActivityCompat.requestPermissions(getActivity(), new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, 1000);
        } else {
            pickFiles(add1or2);
        }
    }

    public void pickFiles(int add1or2) {
        // The picker offers documents of these MIME types. Nothing here checks the content beyond
        // the later gunzip attempt and JSON parse, so a wrong file is simply counted as invalid.
        String[] allowedMimeTypes = {"text/plain", "application/octet-stream", "application/zip", "application/json"};
        (add1or2 == 1 ? filePicker : addFilePicker).launch(allowedMimeTypes, null);
    }


    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view and all its listeners and launchers are built only once and kept in rootView.
        // Later calls return the same view, so the fields keep their values across those calls.
        if (rootView == null) {


            rootView = inflater.inflate(R.layout.home_fragment, container, false);
            homeLayout = rootView.findViewById(R.id.l_home);
            outputLayout = rootView.findViewById(R.id.l_output);
            selectFilesLayout = rootView.findViewById(R.id.l_select_files);
            pathText = rootView.findViewById(R.id.pathmain);
            widthEdit = rootView.findViewById(R.id.edit_width);
            heightEdit = rootView.findViewById(R.id.text_height);
            RadioGroup radioGroupResize = rootView.findViewById(R.id.radio_g_resize);
            outputGroup = rootView.findViewById(R.id.g_output);
            mp4Radio = rootView.findViewById(R.id.r_mp4);
            customRadio = rootView.findViewById(R.id.r_custom);
            favAnimation = rootView.findViewById(R.id.lottie_fav);
            waterSelectedText = rootView.findViewById(R.id.text_water_selected);
            folderEdit = rootView.findViewById(R.id.edit_name);
            convertLayout = rootView.findViewById(R.id.text_convert);
            fileSelectText = rootView.findViewById(R.id.text_file_select);
            addText = rootView.findViewById(R.id.text_add);
            resetText = rootView.findViewById(R.id.text_reset);
            compressLayout = rootView.findViewById(R.id.l_compress);
            selectedLayout = rootView.findViewById(R.id.l_selected);
            outputRadio = rootView.findViewById(R.id.radio_output);
            colorRadio = rootView.findViewById(R.id.radio_color);
            qualitySeekBar = rootView.findViewById(R.id.seekbar);
            speedSlider = rootView.findViewById(R.id.slider);

            // Defaults are quality 80 and speed 1; the reset button restores the same values.
            qualitySeekBar.setProgress(80);
            speedSlider.setValue(1);
            watermarkSwitch = rootView.findViewById(R.id.switch_water);
            // Scale gestures reach this detector only through the touch listener set on the
            // watermark dialog's main layout.
            scaleDetector = new ScaleGestureDetector(getActivity(), new ScaleListener());
            seekText = rootView.findViewById(R.id.text_seek);
            speedText = rootView.findViewById(R.id.text_speed);
            LinearLayout selectWaterLayout = rootView.findViewById(R.id.select_water);
            LinearLayout resolutionLayout = rootView.findViewById(R.id.l_resolution);
            originalRadio = rootView.findViewById(R.id.radio_original);
            rootLayout = rootView.findViewById(R.id.coordinatorx);
            // The background stays white until files load; the pickers then switch to a gradient.
            rootLayout.setBackgroundResource(R.color.white);

            // animateButtonPress returns false, so the press animation runs and the click
            // listeners still fire.
            convertLayout.setOnTouchListener(HomeFragment::animateButtonPress);
            selectFilesLayout.setOnTouchListener(HomeFragment::animateButtonPress);
            selectFilesLayout.setOnClickListener(v -> requestFilePick(1));

            colorPreview = rootView.findViewById(R.id.colorview);
            // Tints the swatch with backgroundColor; the same call is repeated wherever the color
            // changes.
            colorPreview.setColorFilter(Color.parseColor(backgroundColor), PorterDuff.Mode.DST_ATOP);

            ((ImageView) rootView.findViewById(R.id.edit)).setOnClickListener(vx -> {
                openSettingsPathDialog();
            });
            ((ImageView) rootView.findViewById(R.id.shuffle)).setOnClickListener(vx -> {
                suggestOutputIndex();
            });
            resolutionLayout.setOnClickListener(v -> {
                if (!widthEdit.isEnabled()) {
                    Toast.makeText(getActivity(), "Enable Custom Resolution Option to Edit", Toast.LENGTH_SHORT).show();
                }
            });
            // Fires on every change of colorRadio. Losing the check outside MP4 mode means a
            // colored background was chosen, so the picker opens at once with the current color.
            // The radio is made clickable again in either case.
            colorRadio.setOnCheckedChangeListener((a, s) -> {
                if (!s && !mp4Radio.isChecked()) {

                    // Create a color picker dialog

                    ColorPickerDialog colorPickerDialogBuilder = new ColorPickerDialog(new ContextThemeWrapper(getActivity(), R.style.CustomColorPicker), R.style.CustomColorPicker);

                    // The picker hands back a hex string, which is stored as it is and applied to
                    // the swatch.
                    colorPickerDialogBuilder.colorListener = (i, color) -> {
                        backgroundColor = color;
                        colorPreview.setColorFilter(Color.parseColor(color), PorterDuff.Mode.DST_ATOP);
                    };
                    colorPickerDialogBuilder.defaultColor = Color.parseColor(backgroundColor);
                    colorPickerDialogBuilder.show();

                }
                colorRadio.setClickable(true);
            });

            // Only shows the MP4 warning. Returning false lets the radio handle the touch itself;
            // the MP4 listener has already made it unclickable.
            colorRadio.setOnTouchListener((v, event) -> {
                if (mp4Radio.isChecked()) {
                    Toast.makeText(getActivity(), "Transparency is not supported in MP4 Format!!!", Toast.LENGTH_SHORT).show();
                    return false;
                }
                return false;
            });
            // The swatch opens the picker only while colorRadio is unchecked, that is, while a
            // custom background is in use. With colorRadio checked, frames keep their transparency
            // and a toast explains this.
            colorPreview.setOnClickListener(v -> {
                if (!colorRadio.isChecked()) {

                    // Create a color picker dialog

                    ColorPickerDialog colorPickerDialogBuilder = new ColorPickerDialog(new ContextThemeWrapper(getActivity(), R.style.CustomColorPicker), R.style.CustomColorPicker);

                    colorPickerDialogBuilder.colorListener = (i, color) -> {
                        backgroundColor = color;
                        colorPreview.setColorFilter(Color.parseColor(color), PorterDuff.Mode.DST_ATOP);
                    };
                    colorPickerDialogBuilder.defaultColor = Color.parseColor(backgroundColor);
                    colorPickerDialogBuilder.show();

                } else {
                    Toast.makeText(getActivity(), "Custom Background Color Option is Currently Disabled!", Toast.LENGTH_SHORT).show();
                }
            });
            // Maps the checked button's label to the format fields. The labels must be exactly
            // WEBP, GIF or MP4; any other label leaves the previous format in place. The quality
            // bar is shown only for WebP, the one encoder that reads it.
            outputGroup.setOnCheckedChangeListener((l, t) -> {
                String selectedRadio = ((RadioButton) rootView.findViewById(l.getCheckedRadioButtonId())).getText().toString();
                switch (selectedRadio) {
                    case "WEBP":
                        compressLayout.setVisibility(View.VISIBLE);
                        formatName = "Webp";
                        fileExtension = ".webp";
                        mimeType = "image/webp";
                        break;
                    case "GIF":
                        compressLayout.setVisibility(View.GONE);
                        formatName = "Gif";
                        fileExtension = ".gif";
                        mimeType = "image/gif";
                        break;
                    case "MP4":
                        compressLayout.setVisibility(View.GONE);
                        formatName = "Mp4";
                        fileExtension = ".mp4";
                        mimeType = "video/mp4";
                        break;
                }

            });
            // MP4 output goes to Movies under p_mp4 and cannot be transparent. Checking it
            // therefore selects customRadio, locks colorRadio, and refreshes the path label and
            // the suggested folder. Unchecking returns to Pictures under p_gif.
            mp4Radio.setOnCheckedChangeListener((a, s) -> {
                if (s) {
                    customRadio.setChecked(true);
                    colorRadio.setClickable(false);
                    pathText.setText("/Internel/Movies/" + ((MainActivity) getActivity()).prefs.getString("p_mp4", "") + "/");
                } else {
                    colorRadio.setClickable(true);
                    pathText.setText("/Internel/Pictures/" + ((MainActivity) getActivity()).prefs.getString("p_gif", "") + "/");
                }
                suggestOutputIndex();

            });
            // The width and height fields are editable only when the checked resize label contains
            // Width:. convertFrames and the watermark dialog treat their enabled state as the
            // custom-size switch.
            radioGroupResize.setOnCheckedChangeListener((l, t) -> {
                String selectedRadio = ((RadioButton) rootView.findViewById(l.getCheckedRadioButtonId())).getText().toString();
                widthEdit.setEnabled(selectedRadio.contains("Width:"));
                heightEdit.setEnabled(selectedRadio.contains("Width:"));
            });
            // Speed is shown as the slider's float, for example 1.5; convertFrames reads the
            // slider itself, not this text.
            speedSlider.addOnChangeListener((slider, value, fromUser) -> speedText.setText(String.valueOf(value)));
            qualitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    seekText.setText(String.valueOf(progress));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Only JPEG, PNG and WebP images are offered as watermarks.
            selectWaterLayout.setOnClickListener(v -> {
                String[] acceptedMimeTypes = {"image/jpeg", "image/png", "image/webp"};
                watermarkPicker.launch(acceptedMimeTypes, null);

            });

            pathText.setText("/Internel/Pictures/" + ((MainActivity) getActivity()).prefs.getString("p_gif", "") + "/");

            pathText.setOnClickListener(v -> openSettingsPathDialog());


            ((LinearLayout) rootView.findViewById(R.id.l_addmore)).setOnClickListener(v -> {
                requestFilePick(2);
            });
            ((LinearLayout) rootView.findViewById(R.id.l_reset)).setOnClickListener(v -> {
                // Restores the defaults set above and drops the watermark, the custom size and the
                // background color, but keeps the loaded compositions and the folder name.
                speedSlider.setValue(1);
                qualitySeekBar.setProgress(80);
                speedText.setText("1.0");
                waterSelectedText.setVisibility(View.GONE);
                widthEdit.setText("512");
                heightEdit.setText("512");
                widthEdit.setEnabled(false);
                heightEdit.setEnabled(false);
                // currentIndex is reset here too, though the convert click also sets it to 0
                // before each run.
                currentIndex = 0;
                originalRadio.setChecked(true);
                outputRadio.setChecked(true);
                watermarkBytes = null;
                watermarkSwitch.setChecked(false);
                colorRadio.setClickable(true);
                colorRadio.setChecked(true);
                backgroundColor = "#000000";
                pathText.setText("/Internel/Pictures/" + ((MainActivity) getActivity()).prefs.getString("p_gif", "") + "/");
                colorPreview.setColorFilter(Color.parseColor(backgroundColor), PorterDuff.Mode.DST_ATOP);
            });

            // A lone 0 becomes 1. setText triggers afterTextChanged again with 1, which ends the
            // recursion. Other zero values such as 00 pass here and are refused by the convert
            // click.
            widthEdit.addTextChangedListener(
                    new TextWatcher() {
                        public void afterTextChanged(Editable s) {
                            String str = s.toString();
                            if ("0".equals(str)) {
                                widthEdit.setText("1");
                            }
                        }

                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }
                    }
            );
            // The same guard for the height field.
            heightEdit.addTextChangedListener(
                    new TextWatcher() {
                        public void afterTextChanged(Editable s) {
                            String str = s.toString();
                            if ("0".equals(str)) {
                                heightEdit.setText("1");
                            }
                        }

                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }
                    }
            );


            // Checks run in order, and the first failure stops with a toast. Both sizes must be
            // present and positive, the folder name must be non-blank and free of slashes, and the
            // folder must not already exist as a directory, so each run writes into a new folder.
            convertLayout.setOnClickListener(v -> {
                if (widthEdit.getText().toString().isEmpty()) {
                    Toast.makeText(getActivity(), "Enter A Valid Width", Toast.LENGTH_SHORT).show();
                } else if (heightEdit.getText().toString().isEmpty()) {
                    Toast.makeText(getActivity(), "Enter A Valid Height", Toast.LENGTH_SHORT).show();

                } else if (Integer.parseInt(widthEdit.getText().toString()) <= 0) {
                    Toast.makeText(getActivity(), "Enter A Valid Width", Toast.LENGTH_SHORT).show();
                } else if (Integer.parseInt(heightEdit.getText().toString()) <= 0) {
                    Toast.makeText(getActivity(), "Enter A Valid Height", Toast.LENGTH_SHORT).show();
                } else if (folderEdit.getText().toString().trim().isEmpty()) {
                    Toast.makeText(getActivity(), "Enter Output Folder Name", Toast.LENGTH_SHORT).show();
                } else if (folderEdit.getText().toString().contains("/")) {
                    Toast.makeText(getActivity(), "Enter Valid Folder Name", Toast.LENGTH_SHORT).show();
                } else {
                    String path = Environment.getExternalStoragePublicDirectory(mp4Radio.isChecked() ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES) + "/" + ((MainActivity) getActivity()).prefs.getString(mp4Radio.isChecked() ? "p_mp4" : "p_gif", "") + "/" + folderEdit.getText().toString();
                    if (FilePathUtils.fileExists(path) && new File(path).isDirectory()) {
                        Toast.makeText(getActivity(), "Folder with Same Name Already Exist", Toast.LENGTH_SHORT).show();
                    } else {
                        // With a single file, the home preview is playing. It is paused during the
                        // run and resumed by the dismiss listener.
                        if (compositions.size() == 1) {
                            favAnimation.pauseAnimation();
                        }
                        // The run token: convertFrames and its loops compare finishedTasks.size()
                        // with this value and stop once the dialog's dismissal has added an entry.
                        int index = finishedTasks.size();
                        // Each conversion starts from the first file, also after a cancelled one.
                        currentIndex = 0;
                        progressDialog = new AlertDialog.Builder(getActivity()).create();
                        View dialogView = getLayoutInflater().inflate(R.layout.process_dialog, null);
                        progressDialog.setView(dialogView);
                        progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressText = dialogView.findViewById(R.id.text_progress);
                        previewAnimation = dialogView.findViewById(R.id.lottie_fav);
                        ImageView closeProgressButton = dialogView.findViewById(R.id.close);
                        progressText.setText("0/" + compositions.size());
                        // Close only dismisses the dialog. The dismiss listener changes
                        // finishedTasks, and the running work stops at its next token check, after
                        // the frame or file it is on.
                        closeProgressButton.setOnClickListener(w -> {

                            Toast.makeText(getActivity(), "Task Cancelled!", Toast.LENGTH_SHORT).show();
                            progressDialog.dismiss();
                        });
                        // Runs both on cancellation and on normal completion, because
                        // convertFrames also dismisses this dialog after the last file. Either way
                        // the token moves on for the next run.
                        progressDialog.setOnDismissListener(dialogInterface -> {
                            finishedTasks.add(true);
                            favAnimation.resumeAnimation();
                        });
                        // Back-key cancellation is routed to dismiss as well; touching outside the
                        // dialog is disabled.
                        progressDialog.setOnCancelListener(dialogInterface -> progressDialog.dismiss());

                        progressDialog.show();
                        // Called on the UI thread. convertFrames sets the preview composition here
                        // and moves the rendering to a background task.
                        convertFrames(index);


                    }
                }
            });


            // Starts the Mobile Ads SDK. The completion callback is empty, and the banner below
            // does not wait for it.
            MobileAds.initialize(getActivity(), initializationStatus -> {
            });

            // The "ad" flag flips on every view creation, so the banner is shown every other time
            ((MainActivity) getActivity()).prefs.edit().putBoolean("ad", !((MainActivity) getActivity()).prefs.getBoolean("ad", true)).apply();

            // The flag is toggled before it is read. On the very first creation, the default true
            // is stored as false and no banner shows; the next creation stores true and shows one,
            // and so on alternately.
            if (((MainActivity) getActivity()).prefs.getBoolean("ad", true)) {

                LinearLayout ad = rootView.findViewById(R.id.l_adview);

                // The banner view is created in code and appended to the l_adview container.
                final AdView adView = new AdView(getActivity());
                adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                adView.setAdSize(AdSize.BANNER);
                ad.addView(adView);
                final AdRequest adRequest = new AdRequest.Builder().build();

                adView.loadAd(adRequest);
            }

            filePicker = registerForActivityResult(new ActivityResultContracts.OpenMultipleDocuments(), t -> {
                // An empty list means the picker was closed without a choice, and nothing changes.
                if (t.size() == 0) {
                    return;
                }
                // The old selection is cleared before parsing, on the UI thread, while the loading
                // dialog covers the screen.
                compositions.clear();
                showLoadingDialog();
                // A one-element array so the lambdas can change the count. Files that throw
                // IOException while being read are counted too.
                final int[] invalidFiles = {0};
                // Counted down once for each file: parsed, failed or unreadable.
                final CountDownLatch loaded = new CountDownLatch(t.size());
                // AsyncTask.execute queues the runnable on the shared serial executor. File
                // reading here and the conversion runnables from convertFrames therefore run one
                // at a time.
                AsyncTask.execute(() -> {
                    for (int x = 0; x < t.size(); x++) {
                        try {
                            // For each file: read all bytes, gunzip them when they carry a gzip
                            // header and otherwise take them as UTF-8 text, then parse the JSON.
                            // The null cache key keeps Lottie from caching the result.
                            final LottieTask<LottieComposition> task = LottieCompositionFactory.fromJsonString(decompressGzip(readBytes(getActivity().getContentResolver().openInputStream(t.get(x)))), null);
                            task.addListener(composition -> {
                                // Lottie hands a result twice to a listener added after the
                                // result is in but before its posted delivery, so add it once.
                                if (!compositions.contains(composition)) {
                                    compositions.add(composition);
                                    loaded.countDown();
                                }

                            });
                            // A failure is handed twice in the same way, so each file counts once.
                            final boolean[] counted = {false};
                            task.addFailureListener(error -> {
                                if (!counted[0]) {
                                    counted[0] = true;
                                    invalidFiles[0] = invalidFiles[0] + 1;
                                    loaded.countDown();
                                }
                            });
                        } catch (IOException e) {
                            // A failure to open or read the document counts the file as invalid
                            // and releases its latch count, so the wait below still ends.
                            e.printStackTrace();
                            invalidFiles[0] = invalidFiles[0] + 1;
                            loaded.countDown();
                        }
                    }
                    // Lottie parses on its own threads, so wait until every file is in.
                    try {
                        // Blocks only this background thread; the UI stays responsive behind the
                        // loading dialog.
                        loaded.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // The UI is updated 500 ms after every file has been parsed or counted
                    // invalid.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        // The handler already runs on the main thread, so runOnUiThread executes
                        // the block at once. requireActivity throws if the fragment was detached
                        // during the delay.
                        requireActivity().runOnUiThread(() -> {
                            // One file shows its animation playing in the output screen, and
                            // several show only the count. If every file failed, the screen stays
                            // as it was and only the invalid toast appears.
                            if (compositions.size() == 1) {
                                rootLayout.setBackgroundResource(R.drawable.gradient_blue_green_bottom);
                                favAnimation.setVisibility(View.VISIBLE);
                                favAnimation.setComposition(compositions.get(0));
                                favAnimation.playAnimation();
                                homeLayout.setVisibility(View.GONE);
                                outputLayout.setVisibility(View.VISIBLE);
                                convertLayout.setVisibility(View.VISIBLE);
                                selectedLayout.setVisibility(View.GONE);
                            } else if (compositions.size() != 0) {
                                favAnimation.setVisibility(View.VISIBLE);
                                rootLayout.setBackgroundResource(R.drawable.gradient_blue_green_bottom);
                                selectedLayout.setVisibility(View.VISIBLE);
                                favAnimation.setVisibility(View.GONE);
                                fileSelectText.setText(compositions.size() + " File Selected");
                                homeLayout.setVisibility(View.GONE);
                                addText.setVisibility(View.GONE);
                                resetText.setVisibility(View.GONE);
                                convertLayout.setVisibility(View.VISIBLE);
                                outputLayout.setVisibility(View.VISIBLE);
                            }
                            if (invalidFiles[0] != 0) {
                                showToast(invalidFiles[0] + " Selected File Is Not Valid!");
                            }
                            // Closed only after the UI update, for success and failure alike.
                            loadingDialog.dismiss();
                        });

                    }, 500);

                });
                // Runs right away on the UI thread, before parsing finishes; it depends only on
                // the output format and on existing folders.
                suggestOutputIndex();



            });
            // Appends to compositions without clearing it. The home and output layouts keep the
            // state set by the first picker.
            addFilePicker = registerForActivityResult(new ActivityResultContracts.OpenMultipleDocuments(), t -> {
                if (t.size() == 0) {
                    return;
                }
                showLoadingDialog();
                final int[] invalidFiles = {0};
                final CountDownLatch loaded = new CountDownLatch(t.size());
                AsyncTask.execute(() -> {
                    for (int x = 0; x < t.size(); x++) {
                        try {
                            LottieTask<LottieComposition> task = LottieCompositionFactory.fromJsonString(decompressGzip(readBytes(getActivity().getContentResolver().openInputStream(t.get(x)))), null);
                            task.addListener(composition -> {
                                // Lottie hands a result twice to a listener added after the
                                // result is in but before its posted delivery, so add it once.
                                if (!compositions.contains(composition)) {
                                    compositions.add(composition);
                                    loaded.countDown();
                                }

                            });
                            // A failure is handed twice in the same way, so each file counts once.
                            final boolean[] counted = {false};
                            task.addFailureListener(error -> {
                                if (!counted[0]) {
                                    counted[0] = true;
                                    invalidFiles[0] = invalidFiles[0] + 1;
                                    loaded.countDown();
                                }
                            });
                        } catch (IOException e) {
                            e.printStackTrace();
                            invalidFiles[0] = invalidFiles[0] + 1;
                            loaded.countDown();
                        }
                    }
                    // Lottie parses on its own threads, so wait until every file is in.
                    try {
                        loaded.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }


                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        requireActivity().runOnUiThread(() -> {
                            // A total of exactly 1 leaves the views unchanged. Two or more switch
                            // to the count view and pause the single-file preview.
                            if (compositions.size() != 1) {
                                if (compositions.size() != 0) {
                                    selectedLayout.setVisibility(View.VISIBLE);
                                    favAnimation.pauseAnimation();
                                    addText.setVisibility(View.GONE);
                                    resetText.setVisibility(View.GONE);
                                    favAnimation.setVisibility(View.GONE);
                                    fileSelectText.setText(compositions.size() + " File Selected");
                                }
                            }
                            if (invalidFiles[0] != 0) {
                                showToast(invalidFiles[0] + " Selected File Is Not Valid!");
                            }
                            loadingDialog.dismiss();
                        });

                    }, 500);
                });
            });

            watermarkPicker = registerForActivityResult(new ActivityResultContracts.OpenDocument(), uri -> {
                // A null Uri means the picker was closed. The image is decoded once only to check
                // that it is readable; the dialog then shows it from the Uri.
                if (uri == null) {
                    return;
                }
                Bitmap selectedImage = null;

                try {
                    selectedImage = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (selectedImage != null) {
                    // The watermark dialog is stored in loadingDialog, the same field the loading
                    // dialog uses, so that set can dismiss it later.
                    loadingDialog = new AlertDialog.Builder(getActivity()).create();
                    View dialogView = getLayoutInflater().inflate(R.layout.pick_watermark, null);
                    loadingDialog.setView(dialogView);
                    loadingDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    LinearLayout main = dialogView.findViewById(R.id.main);
                    TextView set = dialogView.findViewById(R.id.set);
                    FrameLayout square = dialogView.findViewById(R.id.square);
                    ImageView img = dialogView.findViewById(R.id.img);
                    ImageView drag = dialogView.findViewById(R.id.drag);
                    watermarkLayout = dialogView.findViewById(R.id.l_img);
                    LottieAnimationView base = dialogView.findViewById(R.id.base);


                    img.setImageURI(uri);


                    // One finger drags the watermark by moving its x and y with raw screen
                    // coordinates, and a second finger switches to pinch scaling. Every path
                    // through this listener returns false.
                    watermarkLayout.setOnTouchListener((view, motionEvent) -> {


                        float curX, curY;
                        watermarkLayout.bringToFront();
                        View draggedView = watermarkLayout;
                        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                            case MotionEvent.ACTION_DOWN:
                                // Example: with the view at x 100 and the touch at raw x 250, the
                                // offset is -150, so a move to raw x 300 places the view at 150.
                                dragOffsetX = draggedView.getX() - motionEvent.getRawX();
                                dragOffsetY = draggedView.getY() - motionEvent.getRawY();
                                startPoint.set(motionEvent.getX(), motionEvent.getY());
                                touchUp = false;
                                touchMode = 1;
                                pointerCoords = null;


                                break;
                            case MotionEvent.ACTION_POINTER_DOWN:
                                // Fingers 10 px apart or less stay in drag mode, so the scale
                                // ratio below is never divided by such a small spacing.
                                initialSpacing = spacing(motionEvent);
                                if (initialSpacing > 10f) {
                                    float x = motionEvent.getX(0) + motionEvent.getX(1);
                                    float y = motionEvent.getY(0) + motionEvent.getY(1);
                                    midPoint.set(x / 2, y / 2);
                                    touchMode = 2;
                                }

                                pointerCoords = new float[4];
                                pointerCoords[0] = motionEvent.getX(0);
                                pointerCoords[1] = motionEvent.getX(1);
                                pointerCoords[2] = motionEvent.getY(0);
                                pointerCoords[3] = motionEvent.getY(1);

                                break;
                            case MotionEvent.ACTION_MOVE:
                                // Moves after a lift are dropped until a new ACTION_DOWN.
                                if (!touchUp) {
                                    if (touchMode == 1) {
                                        curX = motionEvent.getRawX();
                                        curY = motionEvent.getRawY();
                                        draggedView.animate()
                                                .x(curX + dragOffsetX)
                                                .y(curY + dragOffsetY)
                                                .setDuration(0)
                                                .start();

                                    }
                                    if (touchMode == 2 && motionEvent.getPointerCount() == 2) {
                                        float newDist = spacing(motionEvent);
                                        if (newDist > 10f) {
                                            // The factor is the current spacing over the spacing
                                            // when the second finger went down, and it is
                                            // multiplied onto the view's current scale on each
                                            // move. With 200 px at the start and 220 px now, this
                                            // move applies a factor of 1.1.
                                            float scale = newDist / initialSpacing;
                                            float newScale = draggedView.getScaleX() * scale;
                                            draggedView.setScaleX(newScale);
                                            draggedView.setScaleY(newScale);
                                        }

                                    } else return false;
                                } else {
                                    return false;
                                }
                                break;
                            case MotionEvent.ACTION_UP:
                                // Lifting the last finger ends the gesture through the
                                // fall-through below, just like an outside touch or a pointer
                                // lift.
                                if (touchMode == 1) {
                                    float dx = motionEvent.getX() - startPoint.x;
                                    float dy = motionEvent.getY() - startPoint.y;
                                    double distance_moved = Math.sqrt(dx * dx + dy * dy);

                                }
                                // falls through
                            case MotionEvent.ACTION_OUTSIDE:
                                touchUp = true;
                                // falls through
                            case MotionEvent.ACTION_POINTER_UP:
                                // Any lift, including that of one of two pinching fingers, ends
                                // both drag and pinch; the remaining finger does not resume
                                // dragging.
                                touchMode = 0;
                                pointerCoords = null;
                                break;
                            default:
                                return false;
                        }
                        return false;

                    });
                    main.setOnTouchListener((v, event) -> {
                        // Every touch on the dialog body also goes to scaleDetector, whose
                        // ScaleListener sets the watermark's scale from zoomFactor.
                        scaleDetector.onTouchEvent(event);
                        return false;
                    });
                    set.setOnClickListener(v -> {
                        // Set first hides the drag handle, the backgrounds and the base animation.
                        // The captured bitmap then holds only the watermark image, at its current
                        // place and scale, over transparency.
                        drag.setImageResource(R.color.transparent);
                        img.setBackgroundResource(R.color.transparent);
                        square.setBackgroundResource(R.color.transparent);
                        base.setVisibility(View.GONE);
                        // The bitmap has the square's current on-screen size; convertFrames later
                        // fits it to the frame size or the custom size.
                        Bitmap returnedBitmap = Bitmap.createBitmap(square.getWidth(), square.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(returnedBitmap);
                        Drawable bgDrawable = square.getBackground();
                        if (bgDrawable != null) {
                            bgDrawable.draw(canvas);
                        } else {
                            canvas.drawColor(Color.TRANSPARENT);
                        }
                        square.draw(canvas);
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // PNG keeps the alpha channel; the quality value 100 is ignored for PNG.
                        returnedBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        byte[] byteArray = stream.toByteArray();
                        watermarkBytes = byteArray;
                        Toast.makeText(getActivity(), "WaterMark Selected", Toast.LENGTH_SHORT).show();
                        waterSelectedText.setVisibility(View.VISIBLE);
                        loadingDialog.dismiss();
                        // Turning the switch on makes the new watermark active for the next
                        // conversion.
                        watermarkSwitch.setChecked(true);
                    });
                    // While the user positions the watermark, the square shows the chosen
                    // background color, as the frames will get it; the color is cleared again
                    // before capture.
                    if (!colorRadio.isChecked()) {
                        square.setBackgroundColor(Color.parseColor(backgroundColor));
                    }
                    // Needs at least one loaded composition; the first one plays as the backdrop
                    // for positioning.
                    base.setComposition(compositions.get(0));
                    base.playAnimation();
                    // The square takes the custom size when the fields are enabled; otherwise it
                    // takes the size of the first composition's rendered drawable. That temporary
                    // bitmap is recycled at once, since only its size is needed.
                    if (widthEdit.isEnabled()) {
                        watermarkWidth = Integer.parseInt(widthEdit.getText().toString());
                        watermarkHeight = Integer.parseInt(heightEdit.getText().toString());
                    } else {
                        Bitmap bitmap1 = toBitmap(base.getDrawable());
                        watermarkWidth = bitmap1.getWidth();
                        watermarkHeight = bitmap1.getHeight();
                        bitmap1.recycle();
                    }
                    double ratio;
                    // The longer side becomes 512 and the other keeps the ratio. 1080x1920 gives a
                    // ratio of 512/1920 and a 288x512 square; equal sides take the height branch
                    // and give 512x512.
                    if (watermarkWidth > watermarkHeight) {
                        ratio = 512d / watermarkWidth;

                    } else {
                        ratio = 512d / watermarkHeight;
                    }
                    watermarkWidth = watermarkWidth * ratio;
                    watermarkHeight = watermarkHeight * ratio;
                    square.setLayoutParams(new LinearLayout.LayoutParams((int) watermarkWidth, (int) watermarkHeight));
                    // Tapping outside closes the dialog without setting a watermark.
                    loadingDialog.setCanceledOnTouchOutside(true);
                    loadingDialog.show();

                } else {
                    Toast.makeText(getActivity(), "Please Select Valid Image File!", Toast.LENGTH_SHORT).show();
                }


            });


        }

        return rootView;
    }


    /**
     * Scales image to fit inside maxWidth x maxHeight, keeping its ratio and scaling up as well as
     * down, then centers it on a transparent canvas of exactly that size. A null image or a
     * non-positive bound returns the input unchanged. Example: 400x200 into 512x512 scales to
     * 512x256 and is drawn 128 px from the top.
     */
    public static Bitmap fitBitmap(Bitmap image, int maxWidth, int maxHeight) {
        if (maxHeight > 0 && maxWidth > 0 && image != null) {
            int width = image.getWidth();
            int height = image.getHeight();
            float ratioMax = (float) maxWidth / (float) maxHeight;

            float widthRatio = (float) maxWidth / (float) width;
            float heightRatio = (float) maxHeight / (float) height;

            int largestWidth = (int) Math.floor(width * widthRatio);
            int largestHeight = (int) Math.floor(height * widthRatio);
            // When matching the width makes the image too tall, the height is matched instead.
            // 200x400 into 512x512 would become 512x1024, so it becomes 256x512, drawn 128 px from
            // the left.
            if (largestWidth > maxWidth || largestHeight > maxHeight) {
                largestWidth = (int) Math.floor(width * heightRatio);
                largestHeight = (int) Math.floor(height * heightRatio);
            }
            float ratioBitmap = (float) largestWidth / (float) largestHeight;

            image = Bitmap.createScaledBitmap(image, largestWidth, largestHeight, true);

            Bitmap scaledImage = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(scaledImage);
            Paint paint = new Paint();
            paint.setColor(Color.TRANSPARENT);
            paint.setStyle(Paint.Style.FILL);
            float left = 0f;
            float top = 0f;
            canvas.drawRect(0f, 0f, canvas.getWidth(), canvas.getHeight(), paint);

            // Centers on the axis that has slack: a shape wider than the box ratio gets top
            // padding, and a narrower one gets left padding.
            if (ratioBitmap < ratioMax) {
                left = (float) (maxWidth - largestWidth) / (float) 2;
            } else if (ratioBitmap >= ratioMax) {
                top = (float) (maxHeight - largestHeight) / (float) 2;
            }
            canvas.drawBitmap(image, left, top, null);
            return scaledImage;
        } else {
            return image;
        }
    }

    /**
     * Returns a new bitmap with the size and config of bmp1, with bmp1 drawn at the origin and
     * bmp2 centered over it; neither input is changed. A larger bmp2 gets negative offsets and is
     * cropped. Example: 256x128 over 512x512 lands at left 128, top 192.
     */
    public static Bitmap overlayBitmap(Bitmap bmp1, Bitmap bmp2) {
        int bmp1Width = bmp1.getWidth();
        int bmp1Height = bmp1.getHeight();
        int bmp2Width = bmp2.getWidth();
        int bmp2Height = bmp2.getHeight();

        Bitmap bmpOverlay = Bitmap.createBitmap(bmp1Width, bmp1Height, bmp1.getConfig());
        Canvas canvas = new Canvas(bmpOverlay);

        canvas.drawBitmap(bmp1, new Matrix(), null);

        float left = (float) (bmp1Width * 0.5 - bmp2Width * 0.5);
        float top = (float) (bmp1Height * 0.5 - bmp2Height * 0.5);
        canvas.drawBitmap(bmp2, left, top, null);
        return bmpOverlay;
    }


    /**
     * A BitmapDrawable's own bitmap is returned as it is, not copied. Any other drawable is drawn
     * into a new ARGB_8888 bitmap of its intrinsic size, or 1x1 when it reports no size.
     */
    public static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        Bitmap bitmap;
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // setBounds stretches the drawing over the whole bitmap.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }



    /**
     * Multiplies each incremental factor into zoomFactor. Returning true tells the detector the
     * step was used, so the next factor is measured from this point. Example: two steps of 1.1
     * give 1.21.
     */
    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            zoomFactor = zoomFactor * detector.getScaleFactor();
            watermarkLayout.setScaleX(zoomFactor);
            watermarkLayout.setScaleY(zoomFactor);
            return true;
        }

    }


    /**
     * On press, the view's scale drops by 0.05 from its current value; on release it returns to
     * exactly 1, so repeated presses cannot drift. Returning false lets the view's own click
     * handling still run.
     */
    public static boolean animateButtonPress(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // User presses the button, scale it down
                view.animate().scaleXBy(-0.05f).setDuration(100).start();
                view.animate().scaleYBy(-0.05f).setDuration(100).start();
                break;

            case MotionEvent.ACTION_UP:
                // User releases the button, scale it back to normal size
                view.animate().cancel();
                view.animate().scaleX(1f).setDuration(100).start();
                view.animate().scaleY(1f).setDuration(100).start();
                break;
        }
        return false;
    }

    /**
     * Returns the first name of the form formatName_n plus the extension that does not exist in
     * the target folder, checked with File.exists. From Android Q on, this name goes into the
     * MediaStore row. For a new folder the result is, for example, Mp4_1.mp4.
     */
    public final String getNextFileName() {
        File directory =
                Environment.getExternalStoragePublicDirectory(
                        mp4Radio.isChecked() ? Environment.DIRECTORY_MOVIES + "/" + ((MainActivity) getActivity()).prefs.getString("p_mp4", "") + "/" + folderEdit.getText().toString() :
                                Environment.DIRECTORY_PICTURES + "/" + ((MainActivity) getActivity()).prefs.getString("p_gif", "") + "/" + folderEdit.getText().toString());

        int index = 1;
        File file = new File(directory.toString(), formatName + "_1" + fileExtension);

        // The same sequence as in createOutputStream: _1, then _1 again, _2 and so on until a name
        // is free.
        while (file.exists()) {
            String nextFileName = formatName + "_" + index + fileExtension;
            file = new File(directory, nextFileName);
            index++;


        }
        return file.getName();
    }

    /**
     * Builds a fresh dialog on each call and stores it in loadingDialog, which the picker
     * callbacks dismiss once their files are handled; tapping outside also closes it.
     */
    public final void showLoadingDialog() {
        loadingDialog = new AlertDialog.Builder(getActivity()).create();
        View dialogView = getLayoutInflater().inflate(R.layout.loading_dialog, null);
        loadingDialog.setView(dialogView);
        loadingDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        loadingDialog.setCanceledOnTouchOutside(true);
        loadingDialog.show();
    }

    /**
     * Asks the view pager's adapter for its page at position 1 and calls showPathDialog on it, so
     * both the pencil icon and the path label open the folder setting there. The cast needs that
     * page to be a SettingsFragment.
     */
    public final void openSettingsPathDialog() {
        ((SettingsFragment) ((MainActivity) getActivity())
                .viewPager.getAdapter().instantiateItem(((MainActivity) getActivity()).viewPager, 1))
                .showPathDialog();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The home preview follows the fragment's lifecycle; onCreateView has set favAnimation
        // before onResume runs.
        favAnimation.resumeAnimation();
    }

    @Override
    public void onPause() {
        super.onPause();
        favAnimation.pauseAnimation();
    }

    /**
     * Distance between the first two pointers, truncated to whole pixels: offsets of 3 px and 4 px
     * on the two axes give 5. The event must carry at least two pointers.
     */
    public final float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (int) Math.sqrt(x * x + y * y);
    }


    public final void showToast(String files) {
        Toast.makeText(getActivity(), files, Toast.LENGTH_SHORT).show();
    }


    /**
     * Gunzips the bytes and decodes the result as UTF-8. When the data is not gzip or is cut
     * short, the IOException path returns the input itself as UTF-8, so plain JSON passes through
     * unchanged.
     */
    public static String decompressGzip(byte[] compressed) {
        try {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(compressed);
            // 32 is the input buffer size of the gzip stream, matching the 32-byte read buffer
            // below.
            GZIPInputStream gzipInputStream = new GZIPInputStream(byteArrayInputStream, 32);
            ByteArrayOutputStream decompressed = new ByteArrayOutputStream();
            byte[] buffer = new byte[32];
            int bytesRead;
            while ((bytesRead = gzipInputStream.read(buffer)) != -1) {
                decompressed.write(buffer, 0, bytesRead);
            }
            gzipInputStream.close();
            byteArrayInputStream.close();
            return new String(decompressed.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return new String(compressed, StandardCharsets.UTF_8);
        }
    }


    /**
     * Reads the stream to its end in 1 KB chunks and returns all the bytes; the stream is left
     * open.
     */
    public byte[] readBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];
        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }


    /**
     * Converts the composition at currentIndex under run token fileIndex. It sets the preview on
     * the calling UI thread and renders and encodes in the background. Back on the UI thread, it
     * updates the progress and either calls itself for the next file or shows the result. Nothing
     * runs when the token has already moved.
     */
    public final void convertFrames(int fileIndex) {
        if (finishedTasks.size() == fileIndex) {
            // The composition is set here on the UI thread; the background task then steps through
            // its frames and draws its drawable.
            previewAnimation.setComposition(compositions.get(currentIndex));
            AsyncTask.execute(() -> {
                // Both fields are parsed even when disabled; they then hold the last entered or
                // reset values, which are used only when custom size is on.
                int width = Integer.parseInt(widthEdit.getText().toString());
                int height = Integer.parseInt(heightEdit.getText().toString());
                frames.clear();

                // Highest frame of the composition; frame numbers start at 0 here.
                float maxFrame = previewAnimation.getMaxFrame();
                int speed;
                float fps = 30;
                // Speed s multiplies the MP4 frame rate and divides the per-frame delay value. s =
                // 2 gives fps 60 and speed 45, and s = 0.5 gives fps 15 and speed 180; s = 1 keeps
                // 30 and 90.
                if (speedSlider.getValue() != 1) {
                    fps = 30 * speedSlider.getValue();
                    speed = (int) (90 / speedSlider.getValue());
                } else speed = 90;

                // The watermark is decoded once per file. With a custom size it is fitted once
                // here; otherwise it is refitted to each frame's size in the loop.
                Bitmap wimg = null;
                if (watermarkSwitch.isChecked() && watermarkBytes != null) {
                    try {
                        wimg = BitmapFactory.decodeByteArray(watermarkBytes, 0, watermarkBytes.length);
                    } catch (Exception ignored) {

                    }

                    if (wimg != null && widthEdit.isEnabled()) {
                        wimg = fitBitmap(wimg, width, height);
                    }

                }
                // every fifth frame is captured
                for (int i = 0; (i < maxFrame) && (finishedTasks.size() == fileIndex); i = i + 5) {

                    // Frames 0, 5, 10 and so on below maxFrame: a maxFrame of 59 yields 12 frames,
                    // 0 to 55. The loop also stops as soon as the run token moves.
                    previewAnimation.setFrame(i);
                    Bitmap bitmap = toBitmap(previewAnimation.getDrawable());
                    // A custom size letterboxes each frame into width x height; without it, frames
                    // keep the drawable's own size.
                    if (widthEdit.isEnabled()) {
                        bitmap = fitBitmap(bitmap, width, height);
                    } else {
                        if (wimg != null) {
                            wimg = fitBitmap(wimg, bitmap.getWidth(), bitmap.getHeight());
                        }
                    }
                    // The watermark has been fitted to the same size as the frame, so
                    // overlayBitmap places it at offset 0 over the whole frame.
                    if (watermarkSwitch.isChecked() && watermarkBytes != null && wimg != null) {
                        bitmap = overlayBitmap(bitmap, wimg);
                    }


                    // With a custom background, a new bitmap is filled with the color and the
                    // frame is drawn over it through overlayBitmap, so transparent areas show the
                    // color.
                    if (!colorRadio.isChecked()) {
                        Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
                        Canvas canvas = new Canvas(newBitmap);

                        canvas.drawColor(Color.parseColor(backgroundColor));

                        canvas.drawBitmap(newBitmap, 0, 0, null);

                        newBitmap = overlayBitmap(newBitmap, bitmap);
                        frames.add(newBitmap);
                    } else {

                        frames.add(bitmap);
                    }

                }
                // Checked again so that a cancelled run writes no file.
                if (finishedTasks.size() == fileIndex) {
                    // The format comes from the checked button's label, matched against the same
                    // strings the output group listener uses.
                    switch (((RadioButton) rootView.findViewById(outputGroup.getCheckedRadioButtonId())).getText().toString()) {
                        case "GIF":
                            try {
                                OutputStream outputStream = createOutputStream();
                                GifEncoder gifEncoder = new GifEncoder();

                                // Rounds speed/10: 90 gives 9, 45 gives 5 (4.5 rounds up) and 180
                                // gives 18.
                                int delay = Math.round((float) speed / 10);

                                gifEncoder.delay = delay;
                                gifEncoder.repeat = 0;



                                // The encoder is started by hand: it gets the stream and the
                                // GIF89a signature that a GIF file begins with, and started
                                // records whether that first write succeeded.
                                if (outputStream != null) {
                                    boolean isStarted = false;
                                    gifEncoder.closeStream = true;
                                    gifEncoder.out = outputStream;
                                    try {


                                        gifEncoder.writeString("GIF89a");
                                        isStarted = true;
                                    } catch (IOException e) {
                                        isStarted = false;
                                    }
                                    gifEncoder.started = isStarted;
                                }
                                for (int i = 0; i < frames.size(); i++) {
                                    gifEncoder.addFrame(frames.get(i));
                                }
                                gifEncoder.finish();
                                // Below Android Q the file was written directly, so the media
                                // scanner is asked to index it; from Q on, the MediaStore insert
                                // has already registered it.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                    String[] extensions = {"image/gif"};
                                    if (FilePathUtils.fileExists(outputUri.getPath())) {
                                        MediaScannerConnection.scanFile(getActivity(), new String[]{outputUri.getPath()}, extensions, (path, uri) -> {
                                        });
                                    }
                                }

                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                            break;
                        case "WEBP":
                            try {

                                OutputStream outputStream = createOutputStream();
                                WebpEncoder encoder = new WebpEncoder();

                                for (int i = 0; i < frames.size(); i++) {
                                    // Each frame is added at offset 0,0 with the speed value.
                                    // Quality is set after the frames but before encode, which
                                    // builds the whole file in memory.
                                    encoder.addFrame(frames.get(i), 0, 0, speed);
                                }
                                encoder.quality = qualitySeekBar.getProgress();
                                byte[] fileBytes = encoder.encode();
                                // try-with-resources closes the output stream after the single
                                // write.
                                try (OutputStream out = outputStream) {
                                    out.write(fileBytes);
                                    out.flush();


                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                    String[] extensions = {"image/webp"};
                                    if (FilePathUtils.fileExists(outputUri.getPath())) {
                                        MediaScannerConnection.scanFile(getActivity(), new String[]{outputUri.getPath()}, extensions, (path, uri) -> {
                                        });
                                    }
                                }

                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                            break;
                        case "MP4":
                            // The muxer writes into a cache file, which is deleted beforehand, and
                            // the finished file is then copied to the output stream.
                            String path = getActivity().getExternalCacheDir() + "/cache1";
                            FilePathUtils.deleteFile(path);
                            // The size comes from the first frame, so at least one frame must have
                            // been captured.
                            int widthx = frames.get(0).getWidth();
                            int heightx = frames.get(0).getHeight();
                            // Check if the width is even and adjust it if necessary
                            if (widthx % 2 != 0) {
                                // An odd side is rounded up, so 511x300 becomes 512x300; AVC
                                // encoders commonly require even frame sizes.
                                widthx += 1;
                            }

                            // Check if the height is even and adjust it if necessary
                            if (heightx % 2 != 0) {
                                heightx += 1;
                            }

                            try {
                                OutputStream outputStream = createOutputStream();
                                Mp4FrameMuxer frameMuxer = new Mp4FrameMuxer(path, fps);
                                MuxerConfig encoderConfig = new MuxerConfig(new File(path), widthx, heightx, "video/avc", 3, fps, 1500000,
                                        frameMuxer, 90);
                                new Muxer(getActivity(), encoderConfig).mux(frames, R.raw.soundx);

                                // The copy happens only when the cache file exists; otherwise the
                                // output stream is just closed.
                                if (FilePathUtils.fileExists(path)) {
                                    FilePathUtils.copyFile(new File(path), outputStream);
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                        String[] extensions = {"video/mp4"};
                                        if (FilePathUtils.fileExists(outputUri.getPath())) {
                                            MediaScannerConnection.scanFile(getActivity(), new String[]{outputUri.getPath()}, extensions, (path1, uri) -> {
                                            });
                                        }
                                    }
                                } else {
                                    outputStream.close();
                                }

                            } catch (IOException e) {
                                e.printStackTrace();
                            }


                            break;
                    }
                    // A cancelled run skips the progress update and the chain to the next file.
                    if (finishedTasks.size() == fileIndex) {
                        getActivity().runOnUiThread(() -> {
                            // Shows the count of finished files: with 3 files, the first one to
                            // finish shows 1/3, and currentIndex 1 then selects the second.
                            progressText.setText((currentIndex + 1) + "/" + compositions.size());
                            currentIndex++;
                            // The next file reuses the same token and queues a new background
                            // task.
                            if (compositions.size() > currentIndex) {
                                convertFrames(fileIndex);
                            } else {
                                // Dismissing also moves finishedTasks on, which ends this token
                                // before the result dialog opens.
                                progressDialog.dismiss();
                                currentIndex = 0;
                                final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                                {
                                    View dialogView = getLayoutInflater().inflate(R.layout.output_dialog, null);
                                    alertDialog.setView(dialogView);
                                    alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                                    alertDialog.setCanceledOnTouchOutside(false);
                                    TextView outText = dialogView.findViewById(R.id.path);
                                    ImageView shareButton = dialogView.findViewById(R.id.share);
                                    ImageView img = dialogView.findViewById(R.id.img);
                                    LottieAnimationView doneAnimation = dialogView.findViewById(R.id.done);
                                    ImageView close = dialogView.findViewById(R.id.close);
                                    String outPath;

                                    close.setOnClickListener(v -> {
                                        alertDialog.dismiss();
                                    });
                                    // Below Android Q, outputUri holds a plain path. From Q on it
                                    // is a MediaStore content Uri; that is not a document Uri and
                                    // has the content scheme, so it reaches one of the last two
                                    // branches below. The other branches resolve other kinds of
                                    // Uri to a file path.
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                        outPath = outputUri.getPath();
                                    } else {
                                        // Resolve a readable file path for the saved content Uri
                                        Context context = getActivity();
                                        Uri uri = outputUri;
                                        if (DocumentsContract.isDocumentUri(context, uri)) {
                                            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                                                // Document ids look like storage:relative; for
                                                // example, primary:Pictures/a.gif gives
                                                // /Pictures/a.gif under the external storage root.
                                                // Non-primary storage, or a missing file, falls back
                                                // to the SECONDARY_STORAGE and then the
                                                // EXTERNAL_STORAGE environment paths.
                                                String[] split = DocumentsContract.getDocumentId(uri).split(":");
                                                String storageType = split[0];
                                                String relativePath = "/" + split[1];
                                                if (!"primary".equalsIgnoreCase(storageType)
                                                        || !FilePathUtils.fileExists(outPath = Environment.getExternalStorageDirectory() + relativePath)) {
                                                    outPath = System.getenv("SECONDARY_STORAGE") + relativePath;
                                                    if (!FilePathUtils.fileExists(outPath)) {
                                                        outPath = System.getenv("EXTERNAL_STORAGE") + relativePath;
                                                    }
                                                }
                                                if (outPath.isEmpty()) {
                                                    outPath = null;
                                                }
                                            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                                                // From Android M on, the display name is looked up
                                                // and joined to the Download folder. If no row is
                                                // found, the document id is used instead: a raw:
                                                // prefix is stripped to give a path, and a numeric
                                                // id is looked up in the public downloads table.
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                    String downloadPath = null;
                                                    Cursor cursor = null;
                                                    try {
                                                        cursor = context.getContentResolver().query(uri, new String[]{"_display_name"}, null, null, null);
                                                        if (cursor != null && cursor.moveToFirst()) {
                                                            downloadPath = Environment.getExternalStorageDirectory().toString() + "/Download/" + cursor.getString(0);
                                                        }
                                                    } finally {
                                                        if (cursor != null) {
                                                            cursor.close();
                                                        }
                                                    }
                                                    if (!TextUtils.isEmpty(downloadPath)) {
                                                        outPath = downloadPath;
                                                    } else {
                                                        String documentId = DocumentsContract.getDocumentId(uri);
                                                        if (TextUtils.isEmpty(documentId)) {
                                                            outPath = null;
                                                        } else if (documentId.startsWith("raw:")) {
                                                            outPath = documentId.replaceFirst("raw:", "");
                                                        } else {
                                                            String[] contentUriPrefixes = {"content://downloads/public_downloads", "content://downloads/my_downloads"};
                                                            try {
                                                                outPath = FilePathUtils.queryFilePath(context,
                                                                        ContentUris.withAppendedId(Uri.parse(contentUriPrefixes[0]), Long.valueOf(documentId)), null, null);
                                                            } catch (NumberFormatException e) {
                                                                // A non-numeric id falls back to the Uri's path with
                                                                // its raw: prefixes stripped.
                                                                outPath = uri.getPath().replaceFirst("^/document/raw:", "").replaceFirst("^raw:", "");
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    String documentId = DocumentsContract.getDocumentId(uri);
                                                    if (!documentId.startsWith("raw:")) {
                                                        try {
                                                            FilePathUtils.contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(documentId));
                                                        } catch (NumberFormatException e) {
                                                            e.printStackTrace();
                                                        }
                                                        Uri downloadUri = FilePathUtils.contentUri;
                                                        if (downloadUri != null) {
                                                            outPath = FilePathUtils.queryFilePath(context, downloadUri, null, null);
                                                        } else {
                                                            outPath = null;
                                                        }
                                                    } else {
                                                        outPath = documentId.replaceFirst("raw:", "");
                                                    }
                                                }
                                            } else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                                                // A media document id such as image:42 selects the
                                                // images table and the row with _id 42.
                                                String[] split = DocumentsContract.getDocumentId(uri).split(":");
                                                String mediaType = split[0];
                                                Uri mediaUri;
                                                if ("image".equals(mediaType)) {
                                                    mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                                                } else if ("video".equals(mediaType)) {
                                                    mediaUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                                                } else if ("audio".equals(mediaType)) {
                                                    mediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                                                } else {
                                                    mediaUri = null;
                                                }
                                                outPath = FilePathUtils.queryFilePath(context, mediaUri, "_id=?", new String[]{split[1]});
                                            } else if (!FilePathUtils.isResolvableUri(uri)) {
                                                outPath = null;
                                            } else {
                                                outPath = FilePathUtils.resolvePath(uri, context);
                                            }
                                        } else if (!"content".equalsIgnoreCase(uri.getScheme())) {
                                            // Outside content Uris, only file Uris yield a path.
                                            if ("file".equalsIgnoreCase(uri.getScheme())) {
                                                outPath = uri.getPath();
                                            } else {
                                                outPath = null;
                                            }
                                        } else if ("com.google.android.apps.photos.content".equals(uri.getAuthority())) {
                                            // For this photos provider, the last path segment is
                                            // taken as the path.
                                            outPath = uri.getLastPathSegment();
                                        } else if (!FilePathUtils.isResolvableUri(uri)) {
                                            // On Android N only, the content is copied into the
                                            // app's files directory under its display name, and
                                            // the copy's path is used.
                                            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
                                                Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
                                                int nameIndex = cursor.getColumnIndex("_display_name");
                                                int sizeIndex = cursor.getColumnIndex("_size");
                                                cursor.moveToFirst();
                                                String name = cursor.getString(nameIndex);
                                                Long.toString(cursor.getLong(sizeIndex));
                                                File file = new File(context.getFilesDir(), name);
                                                try {
                                                    InputStream inputStream = context.getContentResolver().openInputStream(uri);
                                                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                                                    byte[] buffer = new byte[Math.min(inputStream.available(), 1048576)];
                                                    int read;
                                                    while ((read = inputStream.read(buffer)) != -1) {
                                                        fileOutputStream.write(buffer, 0, read);
                                                    }
                                                    Log.e("File Size", "Size " + file.length());
                                                    inputStream.close();
                                                    fileOutputStream.close();
                                                    Log.e("File Path", "Path " + file.getPath());
                                                    Log.e("File Size", "Size " + file.length());
                                                } catch (Exception e) {
                                                    Log.e("Exception", e.getMessage());
                                                }
                                                outPath = file.getPath();
                                            } else {
                                                outPath = FilePathUtils.queryFilePath(context, uri, null, null);
                                            }
                                        } else {
                                            outPath = FilePathUtils.resolvePath(uri, context);
                                        }
                                    }


                                    // Several files show only the folder, the path up to its last
                                    // slash, with the done animation. One file previews the result
                                    // and allows sharing.
                                    if (compositions.size() != 1) {
                                        doneAnimation.setVisibility(View.VISIBLE);
                                        img.setVisibility(View.GONE);
                                        shareButton.setVisibility(View.GONE);
                                        doneAnimation.playAnimation();
                                        // For example, .../Pictures/Out/3/Gif_1.gif is shown as
                                        // its folder .../Pictures/Out/3.
                                        outText.setText("Saved In: " + outPath.substring(0, outPath.lastIndexOf("/")));
                                    } else {
                                        // An MP4 plays looped in the VideoView from outputUri; the
                                        // image view is hidden, but Glide still loads into it.
                                        if (mp4Radio.isChecked()) {
                                            VideoView videoView = dialogView.findViewById(R.id.video);
                                            videoView.setVisibility(View.VISIBLE);
                                            img.setVisibility(View.GONE);
                                            videoView.setVideoURI(outputUri);
                                            videoView.setOnPreparedListener(mp -> {
                                                mp.setLooping(true);
                                                videoView.start();
                                            });
                                        }
                                        RequestBuilder<Drawable> requestBuilder;
                                        // Glide loads a path below Android Q and the content Uri
                                        // from Q on, matching what outputUri holds.
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                            String imagePath = outputUri.getPath();
                                            requestBuilder = Glide.with(getActivity()).load(imagePath);
                                        } else {
                                            Uri imageUri = outputUri;
                                            requestBuilder = Glide.with(getActivity()).load(imageUri);
                                        }
                                        requestBuilder.into(img);
                                        outText.setText("Saved In: " + outPath);
                                    }
                                    shareButton.setOnClickListener(v -> {
                                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                        Uri shareUri = outputUri;
                                        // Below Android Q, the file path is wrapped in a
                                        // FileProvider Uri whose authority is the package name
                                        // plus .MyFileProvider, since file Uris cannot be passed
                                        // to other apps from Android N on. The read grant lets the
                                        // receiving app open it.
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                            shareUri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".MyFileProvider", new File(outputUri.getPath()));
                                        }
                                        shareIntent.setType(mimeType);
                                        shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
                                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        Intent chooser = Intent.createChooser(shareIntent, "Share using");
                                        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(chooser);
                                        Toast.makeText(getActivity(), "Sharing", Toast.LENGTH_SHORT).show();
                                    });
                                    alertDialog.show();
                                    // The folder just written now exists, so a fresh folder number
                                    // is suggested for the next run.
                                    suggestOutputIndex();
                                }
                            }
                        });
                    }


                }

            });
        }
    }
}
