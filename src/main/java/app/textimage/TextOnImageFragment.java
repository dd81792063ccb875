/*
 * Composes text over a background picture and exports it as a JPEG, or as an MP4 that pairs the
 * picture with chapter audio. Tab panels built in setupTabs all change one shared TextSettings,
 * and each change calls loadPreview. loadPreview loads the background and, when needed, rounds its
 * corners through Glide; renderPreview then draws the adjustments, watermark and text into
 * outputBitmap and shows it. The previewPending flag drops new preview requests until the current
 * render ends, and lastSettings holds the last drawn settings so unchanged image work is skipped.
 * Dragging and pinching the preview move and resize the text box, and a double tap hands the text
 * to the host activity. For video, exportVideo calls prepareAudioFile with an ExportCallback,
 * exportAudio extracts the audio and recordVideo joins it with the saved JPEG; downloadAudio
 * fetches the chapter audio first when it is missing.
 */
package app.textimage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;

import org.sil.app.android.common.components.CustomViewPager;

import content.Position;
import content.ProjectList;
import dialogs.Dialog;
import dialogs.DialogListener;
import dialogs.DialogView;
import downloads.PendingAudio;
import editor.Editor;
import library.AudioSource;
import library.AudioTrack;
import library.Entry;
import library.Project;
import library.Reference;
import model.Alignment;
import model.Config;
import model.DialogResult;
import model.ImageItem;
import model.ImageList;
import model.ImageSource;
import model.ProgressStyle;
import model.ShadowType;
import model.TextAlign;
import model.TextSettings;
import model.UnitType;
import platform.Device;
import platform.PermissionHandler;
import tabs.FontAdapter;
import tabs.TabPage;
import tabs.TabPagerAdapter;
import tasks.TaskListener;
import tools.Download;
import tools.FileUtil;
import tools.FontFace;
import tools.Util;
import utils.Files;
import utils.Point;
import utils.Strings;
import utils.Task;
import views.R;
import widgets.ColorAdapter;
import widgets.ShareHelper;
import widgets.Slider;

public class TextOnImageFragment extends BaseFragment {

    /**
     * Implemented by the host activity, which onAttach casts to this type. onTextEdited receives
     * the current texts on a double tap when editing is enabled. onImageSelected receives the file
     * path of a photo chosen in the system photo picker.
     */
    public interface OnSelectedTextListener
    {
        void onTextEdited(Project project, Entry entry, String text, String refText);
        void onImageSelected(String filename);
    }

    /**
     * Export mode of the last exportVideo call: 2 shares and 1 saves. It is kept so that
     * onAudioReady, which runs after a download and has no export type of its own, can continue
     * the same export.
     */
    private int exportType;
    private OnSelectedTextListener textListener = null;
    private String text;
    private String refText;
    private Entry selectedEntry;
    private Project project;
    private Reference reference;
    /**
     * Download started by downloadAudio. The TaskListener compares incoming tasks against it by
     * identity, so events that belong to other downloads are ignored.
     */
    private PendingAudio pendingAudio;
    /**
     * Every control edits this one object in place. lastSettings is a copy taken at the end of
     * each render. renderPreview and loadPreview compare against it to decide whether corners and
     * adjustments must be redone, and setting it to null forces both.
     */
    private TextSettings textSettings;
    private TextSettings lastSettings;
    private FontFace typeface;
    private View rootView;
    private ImageView previewImage;
    private GestureDetectorCompat gestureDetector;
    private ScaleGestureDetector scaleDetector;
    /**
     * sourceBitmap is the loaded background and previewBitmap is its corner-rounded copy from
     * Glide. scaledBitmap holds the hue, saturation and contrast adjusted image. outputBitmap is
     * the composed image that is shown and exported; it is created at the size of the first drawn
     * background and reused until recycleBitmaps clears it.
     */
    private Bitmap outputBitmap;
    private Bitmap sourceBitmap;
    private Bitmap scaledBitmap;
    private Bitmap previewBitmap;
    private Bitmap watermarkBitmap;
    /**
     * Both hue bitmaps are reused on every redraw of the hue strip; the strip image is created
     * again when the view width changes.
     */
    private Bitmap hueStripBitmap;
    private Bitmap hueStripImage;

    /**
     * svGradientBitmap is a fixed 101 by 101 grid of saturation and value steps for the current
     * hue. It is stretched into colorPickerBitmap, which matches the saturation view size and also
     * carries the cursor.
     */
    private Bitmap svGradientBitmap;
    private Bitmap colorPickerBitmap;
    private ImageView saturationView;
    private ImageView hueView;

    private ImageButton alignLeftButton;
    private ImageButton alignCenterButton;
    private ImageButton alignRightButton;
    private ImageButton boldButton;
    private ImageButton italicButton;
    private ImageButton shadowButton;
    private ImageButton noShadowButton;
    private ImageButton glowButton;
    private ImageButton refBoldButton;
    private ImageButton refItalicButton;

    private Slider sizeSlider;
    private Slider spacingSlider;
    private Slider opacitySlider;
    private Slider lightnessSlider;
    private Slider widthSlider;
    private Slider shadowStrengthSlider;
    private Slider hueSlider;
    private Slider saturationSlider;
    private Slider contrastSlider;
    private Slider cornerRadiusSlider;
    private Slider refTextScaleSlider;
    private ColorAdapter fontAdapter;
    private FontAdapter imageAdapter;

    /**
     * Pixel height returned by the last drawText call. onScroll uses it to keep the bottom of the
     * text inside the image.
     */
    private int textHeight;
    /**
     * While true, the next render that has text searches for a fitting text size. renderPreview
     * clears it after every render, so fitting happens once unless it is set again, as
     * onCreateView does.
     */
    private boolean autoFitPending = true;
    /**
     * Upper end of the size slider range, as a percent of image height. The auto-fit search
     * replaces it with the size at which the text fills 90% of the image height.
     */
    private float maxSizePercent = 13;
    /**
     * Hue in degrees, 0 to 360, chosen on the hue strip. The pickers use it instead of the hue of
     * the text color, which colorToHSV reports as 0 for greys and black.
     */
    private int hue = 0;
    /**
     * Last saturation picked in the square, from 0 to 1. getHsvFromColor substitutes it for black,
     * whose saturation colorToHSV reports as 0, so the cursor stays where it was placed.
     */
    private float saturation = 0;
    /**
     * True between onScaleBegin and onScaleEnd. onScroll ignores drags while it is set, so a pinch
     * does not also move the text.
     */
    private boolean scaling = false;
    /**
     * Set by loadPreview and cleared at the end of renderPreview. While it is set, further
     * loadPreview calls return at once, so edits made during a render show up only with the next
     * request.
     */
    private boolean previewPending = false;

    /**
     * Registered only when the system photo picker is available. launchPhotoPicker is reached only
     * through chooseImage, which makes the same check.
     */
    private ActivityResultLauncher<PickVisualMediaRequest> photoPickerLauncher;

    /**
     * Three buttons choose the ShadowType, and a slider sets the shadow strength from 0 to 0.2.
     */
    private TabPage createShadowTab() {
        LinearLayout panel = createPanel();
        TabPage tabPage = new TabPage(panel);
        tabPage.setIcon(R.drawable.ic_shadow);

        // no shadow / shadow / glow
        addShadowButtons(panel);

        // shadow strength slider
        shadowStrengthSlider = createSliderRow(panel, R.drawable.ic_shadow_strength);

        return tabPage;
    }

    /**
     * Called from onCreateView, so the launcher exists before any image tile click can reach
     * launchPhotoPicker. The chosen uri arrives in onPhotoPicked.
     */
    private void registerPhotoPicker() {
        if (isPhotoPickerAvailable()) {
            photoPickerLauncher = registerForActivityResult(
                    new ActivityResultContracts.PickVisualMedia(),
                    uri -> onPhotoPicked(uri)
            );
        }
    }

    private LinearLayout createPanel() {
        return createPaddedPanel(10);
    }

    /**
     * Starts from a fresh TextSettings and applies the app's ui.text-on-image style. Bold and
     * italic are set only for the exact values bold and italic.
     */
    private void loadTextStyle() {
        textSettings = new TextSettings();

        String weight = getAppConfig().getStyleProperty("ui.text-on-image", "font-weight");
        if (Strings.isNotEmpty(weight) && weight.equals("bold")) {
            textSettings.setBold(true);
        }

        String emphasis = getAppConfig().getStyleProperty("ui.text-on-image", "font-style");
        if (Strings.isNotEmpty(emphasis) && emphasis.equals("italic")) {
            textSettings.setItalic(true);
        }

        String colorName = getAppConfig().getColorProperty("ui.text-on-image", "color");
        if (Strings.isNotEmpty(colorName)) {
            // A color that cannot be parsed becomes white.
            int color = Util.parseColor(colorName, Color.WHITE);
            textSettings.setColor(color);
            // Seeds the hue field from the configured color, so the hue marker starts on it.
            hue = (int) getHsvFromColor()[0];
        }
    }

    /**
     * Vertical, full-width panel with the given top padding in dp. createPanel uses 10 and the
     * image grid uses 0.
     */
    private LinearLayout createPaddedPanel(int paddingDp) {
        LinearLayout panel = new LinearLayout(getActivity());
        panel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        panel.setPadding(0, dpToPx(paddingDp), 0, 0);
        panel.setOrientation(LinearLayout.VERTICAL);
        return panel;
    }

    private boolean isPhotoPickerAvailable() {
        return ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(getContext());
    }

    /**
     * Lists the fonts the project gives for the selected entry. Selecting one stores it, reloads
     * the typeface and redraws.
     */
    private TabPage createFontTab() {
        LinearLayout panel = createPanel();
        TabPage tabPage = new TabPage(panel);
        tabPage.setIcon(platform.R.drawable.ic_font);

        FragmentActivity activity = getActivity();
        if (activity != null) {
            RecyclerView fontRecyclerView = new RecyclerView(activity);
            fontRecyclerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            fontRecyclerView.setHasFixedSize(true);
            LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
            fontRecyclerView.setLayoutManager(layoutManager);

            // With no project or no font list, the adapter receives null data.
            ProjectList fontList = project != null ? project.getFontList(selectedEntry) : null;
            List data = fontList != null ? fontList.getItems() : null;
            fontAdapter = new ColorAdapter(fontRecyclerView, getActivity(), getLibrary(),
                    data);
            fontAdapter.setTextColor(getTextColor());
            fontAdapter.setAccentColor(getAccentColor());
            fontAdapter.setListener(new ColorAdapter.Listener() {
                @Override
                public void onItemSelected(View view, String selectedFont) {
                    // loadFont must run before loadPreview so the render uses the new typeface.
                    getTextSettings().setFont(selectedFont);
                    loadFont();
                    loadPreview();
                }
            });

            fontRecyclerView.setAdapter(fontAdapter);
            panel.addView(fontRecyclerView);
        }
        return tabPage;
    }

    /**
     * A null uri means the user closed the picker. Otherwise the content uri is resolved to a file
     * path and handed to the activity through textListener; the background is not changed here.
     */
    private void onPhotoPicked(Uri uri)
    {
        if (uri != null) {
            String filename = getFileHelper().getFilePath(uri);
            Log.d("AB-PhotoPicker", "Selected URI: " + uri);
            Log.d("AB-PhotoPicker", "Selected Filename: " + filename);
            textListener.onImageSelected(filename);
        } else {
            Log.d("AB-PhotoPicker", "No media selected");
        }
    }

    /**
     * widthSlider on this tab drives setTextWidth through onSliderChanged, mapping the
     * slider onto 20% to 100%.
     */
    private TabPage createAlignmentTab() {
        // alignment, line spacing and text width
        LinearLayout panel = createPanel();
        TabPage tabPage = new TabPage(panel);
        tabPage.setIcon(R.drawable.ic_align_center);

        // align left / center / right
        addAlignButtons(panel);

        // spacing slider
        spacingSlider = createSliderRow(panel, platform.R.drawable.ic_line_spacing);

        // width slider
        widthSlider = createSliderRow(panel, R.drawable.ic_text_width);

        return tabPage;
    }

    /**
     * Bold and italic toggles, then sliders for the text size (3% to maxSizePercent of image
     * height) and for opacity (0 to 0.2).
     */
    private TabPage createStyleTab() {
        // bold / italic, size and opacity sliders
        LinearLayout panel = createPanel();
        TabPage tabPage = new TabPage(panel);
        tabPage.setIcon(platform.R.drawable.ic_text_size);

        // bold / italic
        addStyleButtons(panel);

        // size and opacity sliders
        sizeSlider = createSliderRow(panel, platform.R.drawable.ic_text_size);
        opacitySlider = createSliderRow(panel, R.drawable.ic_opacity);

        return tabPage;
    }

    /**
     * Writes outputBitmap to a temporary JPEG and combines it with the extracted audio into an
     * MP4, then shares or saves the MP4. Video creation is skipped and the progress dialog closed
     * when the image cannot be written.
     */
    private void recordVideo(String audioPath, int exportType)
    {
        // The JPEG goes to the temp folder under a fixed name, so each export overwrites the last
        // one.
        String imagePath = FileUtil.joinPath(getTempFolder(), "image.jpg");
        if (saveBitmapToFile(imagePath))
        {
            // Without scoped storage this is the final MP4 location. With scoped storage it is
            // only a working copy, which onSuccess copies to shared media and then deletes.
            String tempPath = getExportFilePath(reference, "mp4");
            Files.createFolder(Files.getParentFolder(tempPath));
            Download.Callback videoCallback = new Download.Callback() {
                @Override
                public void onProgress(String message, int percent)
                {
                    Log.d("Video", message + " " + percent);
                }

                @Override
                public void onSuccess(String file)
                {
                    dismissDialog();
                    Uri shareUri;
                    // With scoped storage the MP4 is copied into the library's folder in shared
                    // media and the uri of that copy is used. Otherwise the file stays in place,
                    // is passed to the media scanner and is exposed through a file uri.
                    if (Device.isScopedStorage()) {
                        String fileName = getExportFileName(reference) + ".mp4";
                        String folder = FileUtil.joinPath(getFileHelper().getMediaFolder(fileName),
                                getLibrary().getFolderName());
                        shareUri = getFileHelper().copyToMedia(tempPath, folder, fileName);
                        Files.deleteFile(tempPath);
                    } else {
                        scanMediaFile(tempPath);
                        shareUri = getFileHelper().getUriForFile(new File(tempPath));
                    }

                    // exportType 2 shares the video together with the reference text. Any other
                    // value reports the video path, its uri and the image path to the editor host
                    // as a saved video.
                    if (exportType == 2) {
                        // share video
                        ShareHelper shareHelper = new ShareHelper(getActivity(), getAppDefinition());
                        logShare("image-video", reference);

                        String shareText = getReferenceText();
                        shareHelper.shareVideo(getLocalizedString("Share_Video"), shareUri,
                                shareText);
                    } else
                        // save video
                        getImageHost().onVideoSaved(tempPath, shareUri, imagePath);
                }

                // On failure the dialog is closed and no message is shown.
                @Override
                public void onFailure(String reason)
                {
                    dismissDialog();
                }
            };
            // Progress from video creation is only logged; the indeterminate dialog stays open
            // until success or failure closes it.
            getMediaHelper().createVideo(imagePath, audioPath, tempPath, videoCallback);
        } else
            dismissDialog();
    }

    private void chooseImage() {
        if (isPhotoPickerAvailable()) {
            launchPhotoPicker();
        } else {
            openImagePicker();
        }
    }

    /**
     * onCreateView reads these arguments back. updateText rewrites text and ref-text in the same
     * bundle, so a recreated view shows the edited text.
     */
    public static TextOnImageFragment newInstance(Reference reference, String text, String refText) {
        TextOnImageFragment fragment = new TextOnImageFragment();
        Bundle args = new Bundle();
        args.putString("text", text);
        args.putString("ref-text", refText);
        if (reference != null) {
            args.putString("reference", reference.getReferenceKey());
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * This fallback runs only below API 33, and only when requestReadPermission returns true; on
     * newer versions it does nothing. The activity starts the intent, so the activity receives the
     * result, not this fragment.
     */
    private void openImagePicker() {
        if ((Build.VERSION.SDK_INT < 33) && getPermissions().requestReadPermission(210)) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png"});
            Activity activity = getActivity();
            if (activity != null) {
                activity.startActivityForResult(intent, 2000);
            }
        }
    }

    private void scanMediaFile(String path) {
        FileUtil.scanFile(getBaseActivity(), path);
    }

    /**
     * Requests images only. The result arrives in onPhotoPicked through the launcher from
     * registerPhotoPicker.
     */
    private void launchPhotoPicker() {
        photoPickerLauncher.launch(new PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                .build());
    }

    /**
     * renderPreview recreates the adjusted image only when the corner, hue, saturation or contrast
     * settings differ from lastSettings.
     */
    private void recycleScaledBitmap()
    {
        if (scaledBitmap != null) {
            scaledBitmap.recycle();
            scaledBitmap = null;
        }
    }

    /**
     * Frees the background and composed bitmaps. The next loadPreview then loads the background
     * again, and renderPreview creates outputBitmap at the new image's size. previewBitmap, which
     * came from Glide, is only dereferenced.
     */
    private void recycleBitmaps()
    {
        if (sourceBitmap != null) {
            sourceBitmap.recycle();
            sourceBitmap = null;
        }
        previewBitmap = null;
        recycleScaledBitmap();
        if (outputBitmap != null) {
            outputBitmap.recycle();
            outputBitmap = null;
        }
    }

    /**
     * Yes starts downloadAudio. Any other answer closes the dialog and nothing is downloaded.
     */
    private void showAudioDownloadConfirm() {
        String title = getLocalizedString("Audio_Download_Title");
        String message = getLocalizedString("Audio_Download_Confirm");
        DialogListener confirmListener = new DialogListener() {
            @Override
            public void onButtonClick(DialogView dialog, DialogResult result) {
                if (result == DialogResult.YES) {
                    downloadAudio();
                } else {
                    dismissDialog();
                }
            }
        };
        Dialog popup = new Dialog(title, message);
        popup.setYesNoButtons();
        popup.setListener(confirmListener);
        showDialog(popup);
    }

    /**
     * Looks up a named color in the library styles for the current color scheme. Falls back to
     * defaultColor when the value cannot be parsed.
     */
    private int getThemeColor(String name, int defaultColor)
    {
        String color = getLibrary().getStyles().getColors().getColor(name,
                getLibrary().getStyles().getColorScheme());
        return Util.parseColor(color, defaultColor);
    }

    private int getAccentColor()
    {
        return getSliderProgressColor();
    }

    /**
     * The size slider spans 3% up to maxSizePercent, and auto-fit replaces that upper end.
     */
    private float getMinSizePercent() {
        return 3;
    }

    private float getMaxSizePercent() {
        return maxSizePercent;
    }

    private int getSliderBarColor()
    {
        return getThemeColor("SliderBarColor", Color.LTGRAY);
    }

    private int getSliderProgressColor()
    {
        return getThemeColor("SliderProgressColor", Color.GRAY);
    }

    private int getActiveIconColor()
    {
        // use theme accent color for active icons
        return getAccentColor();
    }

    private int getInactiveIconColor()
    {
        return Color.parseColor("#909090");
    }

    /**
     * Text color as an int, white when the stored value cannot be parsed. Both pickers and the
     * saturation cursor read the color through here.
     */
    private int getTextColorValue()
    {
        return Util.parseColor(getTextSettings().getColor(), Color.WHITE);
    }

    private int getTextColor()
    {
        return getThemeColor("TextColor", Color.BLACK);
    }

    private int getIconColor()
    {
        return getThemeColor("TextColor", Color.DKGRAY);
    }

    /**
     * Builds a 361 by 1 strip of fully saturated, full-value colors, one per whole degree. Both
     * ends are red. createHueStrip stretches it to the view width.
     */
    private Bitmap createHueBitmap()
    {
        // Create bitmap for hue picker
        int width = 361; // 0 to 360
        int height = 1;
        Bitmap hueBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[width * height];
        float[] hsv = new float[3];
        hsv[1] = 1;
        hsv[2] = 1;

        // x runs from 0 to 360 inclusive, which fills all 361 pixels.
        for (int x = 0, index = 0; x <= 360; x++) {
            hsv[0] = x;
            pixels[index++] = Color.HSVToColor(hsv);
        }
        hueBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return hueBitmap;
    }

    /**
     * Does nothing until the view has been laid out; the layout listener in createColorTab calls
     * it again once the width is known.
     */
    private void updateHueView()
    {
        int width = hueView.getWidth();
        if (width > 0) {
            Bitmap hueBitmap = createHueStrip(width);
            // Set the bitmap to the ImageView
            hueView.setImageBitmap(hueBitmap);
        }
    }

    /**
     * Skips drawing until both dimensions are known; the layout listener on pickerLayout calls it
     * again after layout.
     */
    private void updateSaturationView()
    {
        int width = saturationView.getWidth();
        int height = saturationView.getHeight();
        if (width > 0 && height > 0) {
            Bitmap svBitmap = createSaturationPicker(width, height);
            // Set the bitmap to the ImageView
            saturationView.setImageBitmap(svBitmap);
        }
    }

    /**
     * Width and position are percents of the image width. The new width is capped at 97% and at
     * the room to the right of the current left edge. The left edge then moves to keep the anchor.
     * Example: with x at 20 and the width going from 60 to 80, center alignment moves x left by 10
     * to 10, right alignment moves it by the full 20 to 0, which keeps the right edge at 80, and
     * left alignment keeps x at 20.
     */
    private void setTextWidth(float textWidthPercent)
    {
        TextSettings settings = getTextSettings();
        // limit so not larger than 97% and don't exceed image
        textWidthPercent = Math.min(textWidthPercent, Math.min(100 - settings.getPositionX(), 97));
        // calculate change from current width
        float changeAmount = textWidthPercent - settings.getTextWidth();
        settings.setTextWidth(textWidthPercent);

        switch (settings.getTextAlign()) {
            case CENTER:
                // shift left by half the change so the text grows to each side
                settings.setPositionX(Math.max(settings.getPositionX() - (changeAmount / 2), 0));
                break;
            case RIGHT:
                // keep the right edge in place
                settings.setPositionX(Math.max(settings.getPositionX() - changeAmount, 0));
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing once the fragment is no longer active. Without a network it shows only a
     * message. Otherwise it downloads at once when canDownloadWithoutAsking allows, or asks first.
     */
    void checkAudioDownload() {
        if (isFragmentActive()) {
            if (Device
                    .isNetworkAvailable(requireContext())) {

                if (canDownloadWithoutAsking()) {
                    downloadAudio();
                } else
                    showAudioDownloadConfirm();
            } else {
                showMessage(getLocalizedString("Audio_Download_Connect"));
            }
        }
    }

    /**
     * Draws the hue gradient between the side margins, inset from the top and bottom. A rounded
     * marker filled with the selected hue and outlined in the icon color is drawn over it. The
     * marker x maps hue linearly: with a 400 px view and 32 px margins the strip is 336 px, so hue
     * 180 puts the marker at 168 + 32 = 200.
     */
    private Bitmap createHueStrip(int width)
    {
        int height = dpToPx(36);
        if (hueStripBitmap == null)
            hueStripBitmap = createHueBitmap();

        int stripInset = dpToPx(6);
        int margin = getPickerMargin();
        int hueWidth = width - margin * 2;

        if (hueStripImage == null || hueStripImage.getWidth() != width)
            hueStripImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(hueStripImage);
        // Clearing removes the previous marker, because the same bitmap is drawn into again.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        Rect rect = new Rect(margin, stripInset, width - margin, height - stripInset);
        canvas.drawBitmap(hueStripBitmap, null, rect, null);

        int markerHalfWidth = dpToPx(6);
        int markerX = (int)(hueWidth * (hue / 360.0f) + margin);
        Paint paint = new Paint();
        float[] hsv = new float[] {hue, 1, 1};
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.HSVToColor(hsv));
        RectF hueMarker = new RectF(markerX - markerHalfWidth, dpToPx(3),
                markerX + markerHalfWidth, height - dpToPx(3));
        canvas.drawRoundRect(hueMarker, dpToPx(3), dpToPx(3), paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(getIconColor());
        // The outline is drawn over the same rounded rectangle as the fill, so it frames the
        // marker.
        paint.setStrokeWidth(Util.dpToPixels(getContext(), 2.5f));
        canvas.drawRoundRect(hueMarker, dpToPx(3), dpToPx(3), paint);

        return hueStripImage;
    }

    /**
     * Fills a 101 by 101 grid for the current hue: saturation runs 0 to 1 from left to right, and
     * value runs from 1 at the top to 0 at the bottom. The grid is stretched inside an 8 dp inset,
     * and a cursor filled with the text color is drawn at that color's saturation and value.
     */
    private Bitmap createSaturationPicker(int width, int height)
    {
        // Create bitmap for saturation/value picker
        // reuse bitmap so don't create multiple
        if (svGradientBitmap == null) {
            svGradientBitmap = Bitmap.createBitmap(101, 101, Bitmap.Config.ARGB_8888);
        }
        float[] currentHsv = getHsvFromColor();
        int inset = dpToPx(8);

        int[] pixels = new int[101 * 101];
        float[] hsv = new float[3];
        // saturation on x-axis, value on y-axis
        for (int y = 100, index = 0; y >= 0; y--) {
            for (int x = 0; x <= 100; x++) {
                hsv[0] = hue;
                hsv[1] = x / 100f;
                hsv[2] = y / 100f;
                pixels[index++] = Color.HSVToColor(hsv);
            }
        }
        svGradientBitmap.setPixels(pixels, 0, 101, 0, 0, 101, 101);

        // The output bitmap is reused between redraws and replaced only when the view size
        // changes.
        if (colorPickerBitmap != null) {
            if (colorPickerBitmap.getWidth() != width || colorPickerBitmap.getHeight() != height)
            {
                colorPickerBitmap.recycle();
                colorPickerBitmap = null;
            }
        }

        if (colorPickerBitmap == null)
            colorPickerBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(colorPickerBitmap);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        Rect rect = new Rect(inset, inset, width - inset, height - inset);
        canvas.drawBitmap(svGradientBitmap, null, rect, null);

        // Inverse of pickColorAt. Saturation 0.5 on a 300 px view with a 24 px inset gives x = 0.5
        // × 252 + 24 = 150. Value is inverted so that full value sits at the top.
        int currentX = (int) (currentHsv[1] * (width - inset * 2) + inset);
        int currentY = (int) ((1 - currentHsv[2]) * (height - inset * 2) + inset);
        int cursorRadius = dpToPx(6);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getTextColorValue());
        canvas.drawCircle(currentX, currentY, cursorRadius, paint);
        paint.setStyle(Paint.Style.STROKE);
        // The outline is black on pale, bright colors (saturation under 0.4 and value over 0.6)
        // and white otherwise, so it stays visible against the fill.
        paint.setColor(currentHsv[1] < .4 && currentHsv[2] > .6 ? Color.BLACK : Color.WHITE);
        paint.setStrokeWidth(dpToPx(3));
        canvas.drawCircle(currentX, currentY, cursorRadius, paint);

        return colorPickerBitmap;
    }

    /**
     * Writes outputBitmap at quality 90. Callers go on only when this returns true.
     */
    private boolean saveBitmapToFile(String filename)
    {
        return Util.saveBitmap(outputBitmap, filename, 90);
    }

    /**
     * Used under scoped storage: saves into the library's folder inside the media folder for this
     * name and returns the media uri. exportImage treats a null uri as nothing exported.
     */
    private Uri saveImageToFile(String filename)
    {
        String folder = FileUtil.joinPath(getFileHelper().getMediaFolder(filename), getLibrary().getFolderName());
        return Util.saveBitmapToMedia(getSafeContext(), outputBitmap, filename, 90, folder);
    }

    /**
     * Maps the 0..100 slider position onto each setting's range.
     */
    private void onSliderChanged(View slider, int progress)
    {
        TextSettings settings = getTextSettings();
        // Each branch maps with progressToValue, and updateSliders applies the inverse using the
        // same ranges, so a range changed here must be changed there as well. Example: spacing
        // progress 50 gives −20 + 50 × 120 / 100 = 40%.
        if (slider == sizeSlider) {
            // size range between the minimum and maximum size percent
            float heightPercent = progressToValue(progress, getMinSizePercent(), getMaxSizePercent());
            settings.setTextSize(UnitType.PERCENT, heightPercent);
        } else if (slider == opacitySlider) {
            // opacity change between 0 and 0.2
            float opacity = progressToValue(progress, 0, .2f);
            settings.setOpacity(opacity);
        } else if (slider == spacingSlider) {
            // spacing range between -20% to 100%
            int spacing = progressToIntValue(progress, -20, 100);
            settings.setSpacing(UnitType.PERCENT, spacing);
        } else if (slider == widthSlider) {
            // adjust width of text between 20%-100%
            float width = progressToValue(progress, 20, 100);
            setTextWidth(width);
        } else if (slider == lightnessSlider) {
            // adjust lightness between 50%-100%
            int lightness = progressToIntValue(progress, 50, 100);
            settings.setLightness(lightness);
        } else if (slider == hueSlider) {
            // adjust image hue between -100 and 100
            int hue = progressToIntValue(progress, -100, 100);
            settings.setHue(hue);
        } else if (slider == saturationSlider) {
            // adjust image saturation between -80 and 80
            int saturation = progressToIntValue(progress, -80, 80);
            settings.setSaturation(saturation);
        } else if (slider == contrastSlider) {
            // adjust image contrast between -100 and 100
            int contrast = progressToIntValue(progress, -100, 100);
            settings.setContrast(contrast);
        } else if (slider == cornerRadiusSlider) {
            // adjust corner radius between 0 and 10
            int cornerRadius = progressToIntValue(progress, 0, 10);
            settings.setCornerRadius(cornerRadius);
        } else if (slider == shadowStrengthSlider) {
            // adjust shadow between 0 and 0.2
            float shadowStrength = progressToValue(progress, 0, .2f);
            settings.setShadowStrength(shadowStrength);
        } else if (slider == refTextScaleSlider) {
            // adjust reference text scale between 40% to 100%
            int refTextScale = progressToIntValue(progress, 40, 100);
            settings.setRefTextScale(refTextScale);
        }
    }

    /**
     * Sets each slider from the settings, using the same ranges as onSliderChanged. Sliders whose
     * tabs were not built are still null and are skipped.
     */
    private void updateSliders(TextSettings textSettings)
    {
        if (sizeSlider != null)
            setSliderValue(sizeSlider, textSettings.getTextSize(), getMinSizePercent(), getMaxSizePercent());
        if (opacitySlider != null)
            setSliderValue(opacitySlider, textSettings.getOpacity(), 0, .2f);
        if (spacingSlider != null)
            setSliderValue(spacingSlider, textSettings.getSpacing(), -20, 100);
        updateWidthSlider();
        if (lightnessSlider != null)
            setSliderValue(lightnessSlider, textSettings.getLightness(), 50, 100);
        if (hueSlider != null)
            setSliderValue(hueSlider, textSettings.getHue(), -100, 100);
        if (saturationSlider != null)
            setSliderValue(saturationSlider, textSettings.getSaturation(), -80, 80);
        if (contrastSlider != null)
            setSliderValue(contrastSlider, textSettings.getContrast(), -100, 100);
        if (cornerRadiusSlider != null)
            setSliderValue(cornerRadiusSlider, textSettings.getCornerRadius(), 0, 10);
        if (shadowStrengthSlider != null)
            setSliderValue(shadowStrengthSlider, textSettings.getShadowStrength(), 0, .2f);
        if (refTextScaleSlider != null)
            setSliderValue(refTextScaleSlider, textSettings.getRefTextScale(), 40, 100);
    }

    /**
     * Update aspects of each button for selected/unselected state
     */
    private void refreshButtons()
    {
        TextSettings settings = getTextSettings();

        TextAlign align = settings.getTextAlign();
        // need to check if null since buttons may not have been created yet
        if (alignLeftButton != null)
            tintButton(alignLeftButton, R.drawable.ic_align_left, align == TextAlign.LEFT);
        if (alignCenterButton != null)
            tintButton(alignCenterButton, R.drawable.ic_align_center, align == TextAlign.CENTER);
        if (alignRightButton != null)
            tintButton(alignRightButton, R.drawable.ic_align_right, align == TextAlign.RIGHT);
        if (boldButton != null)
            tintButton(boldButton, R.drawable.ic_bold, settings.isBold());
        if (italicButton != null)
            tintButton(italicButton, R.drawable.ic_italic, settings.isItalic());
        if (noShadowButton != null)
            tintButton(noShadowButton, R.drawable.ic_no_shadow, settings.getShadowType() == ShadowType.NONE);
        if (shadowButton != null)
            tintButton(shadowButton, R.drawable.ic_shadow, settings.getShadowType() == ShadowType.SHADOW);
        if (glowButton != null)
            tintButton(glowButton, R.drawable.ic_glow, settings.getShadowType() == ShadowType.GLOW);
        if (refBoldButton != null)
            tintButton(refBoldButton, R.drawable.ic_bold, settings.isRefBold());
        if (refItalicButton != null)
            tintButton(refItalicButton, R.drawable.ic_italic, settings.isRefItalic());
    }

    /**
     * Loads a new drawable each time and tints it with the accent color when selected, grey
     * otherwise.
     */
    private void tintButton(ImageButton imageButton,  int resourceId, boolean isSelected)
    {
        Drawable drawable = Util.tintDrawable(ResourcesCompat.getDrawable(getResources(),
                resourceId, null), isSelected ? getAccentColor() : Color.GRAY);
        imageButton.setImageDrawable(drawable);
    }

    /**
     * SRC_IN keeps the icon's shape and replaces its color with the given one.
     */
    private ColorFilter createColorFilter(int color)
    {
        return BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                color, BlendModeCompat.SRC_IN);
    }

    /**
     * Indeterminate dialog with only a Cancel button. Cancel closes it and calls cancel on the
     * activity's media processor.
     */
    void showExportProgress(int exportType)
    {
        // Export type 2 shows the share title; any other value shows the save title.
        String title = getLocalizedString((exportType == 2) ? "Share_Video" : "Text_On_Image_Save_Video");
        String message = getLocalizedString("Video_Creating_Video");
        Dialog dialog = new Dialog(title, message);
        dialog.setProgressStyle(ProgressStyle.INDETERMINATE);
        dialog.setButtons(EnumSet.of(DialogResult.CANCEL));
        dialog.setListener(new DialogListener() {
            @Override
            public void onButtonClick(DialogView dialog, DialogResult result) {
                if (result == DialogResult.CANCEL)
                    dismissAndCancel();
            }
        });

        showProgressDialog(dialog);
    }

    private void dismissAndCancel()
    {
        dismissDialog();
        getBaseActivity().getMediaProcessor().cancel();
    }

    /**
     * Pushes the current settings into every control. onCreateView calls it once, after the tabs
     * exist. The pickers draw here only if they are already laid out; otherwise their layout
     * listeners draw them later.
     */
    private void refreshEditor()
    {
        TextSettings settings = getTextSettings();
        // update style buttons
        refreshButtons();
        // set sliders to their current values
        updateSliders(settings);
        // update hue and saturation pickers
        updateHueView();
        updateSaturationView();
        if (fontAdapter != null)
            fontAdapter.setSelected(settings.getFont());
    }

    /**
     * tabPageList.get(tabIndex) in the icon loop assumes the TabLayout holds exactly these pages
     * in this order. The font tab appears only when more than one font is configured, and the
     * extra style tab only when there is reference text.
     */
    private void setupTabs() {
        TabLayout tabLayout = rootView.findViewById(R.id.tab_layout);
        CustomViewPager viewPager = rootView.findViewById(R.id.view_pager);
        viewPager.setSwipeable(false);

        if (tabLayout != null) {
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
            tabLayout.setSelectedTabIndicatorHeight(dpToPx(4));
            tabLayout.setSelectedTabIndicatorColor(getAccentColor());
            // The tab strip background comes from the theme, with white as the fallback.
            tabLayout.setBackgroundColor(getThemeColor("ImageTabsBackgroundColor", Color.WHITE));
            List<TabPage> tabPageList = new ArrayList<>();
            TabPage tabPage = createImageTab();
            tabPageList.add(tabPage);
            if (hasMultipleFonts()) {
                tabPage = createFontTab();
                tabPageList.add(tabPage);
            }
            tabPage = createStyleTab();
            tabPageList.add(tabPage);
            tabPage = createAlignmentTab();
            tabPageList.add(tabPage);
            tabPage = createColorTab();
            tabPageList.add(tabPage);
            tabPage = createShadowTab();
            tabPageList.add(tabPage);
            tabPage = createAdjustTab();
            tabPageList.add(tabPage);
            tabPage = createCornersTab();
            tabPageList.add(tabPage);
            // The reference style tab is added last, so the indices of the other tabs do not
            // depend on it.
            if (Strings.isNotEmpty(refText)) {
                tabPage = createRefStyleTab();
                tabPageList.add(tabPage);
            }
            TabPagerAdapter adapter = new TabPagerAdapter(tabPageList);
            viewPager.setAdapter(adapter);
            // A limit larger than the page count keeps every panel alive, so the buttons and
            // sliders held in fields stay attached while other tabs are shown.
            viewPager.setOffscreenPageLimit(10);
            tabLayout.setupWithViewPager(viewPager);

            for (int tabIndex = 0; tabIndex < tabLayout.getTabCount(); tabIndex++) {
                TabLayout.Tab tab = tabLayout.getTabAt(tabIndex);
                if (tab != null) {
                    tabPage = tabPageList.get(tabIndex);
                    tab.setIcon(tabPage.getIcon());
                    Drawable icon = tab.getIcon();
                    if (icon != null) {
                        // Tab 0 starts out selected, so only it gets the active color; the
                        // selection listener swaps colors after that.
                        int iconColor = tabIndex == 0 ? getActiveIconColor()
                                : getInactiveIconColor();
                        icon.setColorFilter(createColorFilter(iconColor));
                    }
                }
            }

            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    Drawable icon = tab.getIcon();
                    if (icon != null) {
                        icon.setColorFilter(createColorFilter(getActiveIconColor()));
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    Drawable icon = tab.getIcon();
                    if (icon != null) {
                        icon.setColorFilter(createColorFilter(getInactiveIconColor()));
                    }
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });
        }
    }

    /**
     * Shown only when refText is non-empty. refTextScaleSlider here sets the reference text scale
     * from 40% to 100%.
     */
    private TabPage createRefStyleTab() {
        // create tab with reference text style and size slider
        LinearLayout panel = createPanel();
        TabPage tabPage = new TabPage(panel);
        tabPage.setIcon(R.drawable.ic_reference_style);

        // bold / italic
        addRefStyleButtons(panel);

        // reference text size slider
        refTextScaleSlider = createSliderRow(panel, platform.R.drawable.ic_text_size);

        return tabPage;
    }

    /**
     * Bold and italic toggles for the reference text only. Each flips its flag, retints the
     * buttons and redraws.
     */
    private void addRefStyleButtons(LinearLayout panel)
    {
        LinearLayout horizontalLayout = new LinearLayout(getActivity());
        horizontalLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
        horizontalLayout.setGravity(Gravity.CENTER);

        refBoldButton = createIconButton(R.drawable.ic_bold);
        horizontalLayout.addView(refBoldButton);

        refItalicButton = createIconButton(R.drawable.ic_italic);
        horizontalLayout.addView(refItalicButton);

        refBoldButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getTextSettings().setRefBold(!getTextSettings().isRefBold());
                refreshButtons();
                loadPreview();
            }
        });
        refItalicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getTextSettings().setRefItalic(!getTextSettings().isRefItalic());
                refreshButtons();
                loadPreview();
            }
        });

        panel.addView(horizontalLayout);
    }

    /**
     * Apply the given hue to the current text color
     */
    private void applyTextColor(int hue)
    {
        // Saturation and value come from the current color, using the picked saturation for black,
        // so only the hue changes.
        float[] hsv = getHsvFromColor();
        hsv[0] = hue;
        getTextSettings().setColor(Color.HSVToColor(hsv));
    }

    /**
     * Called after the audio has been downloaded
     */
    private void onAudioReady(PendingAudio event)
    {
        showExportProgress(exportType);
        // The track is looked up again from the selected entry and the reference's chapter. The
        // downloaded file's path is used in place of the track's own file.
        AudioTrack audioTrack = selectedEntry.getChapter(reference.getChapterNumber()).getAudioFile();
        exportAudio(audioTrack, event.getDownloadedFile().getPath(), exportType);
    }

    /**
     * Asks the media helper to extract audio, given the reference and the track, from filename
     * into output.m4a in the temp folder. On success it goes on to recordVideo; on failure it only
     * closes the dialog.
     */
    void exportAudio(AudioTrack audioTrack, String filename, int exportType)
    {
        String audioPath = FileUtil.joinPath(getTempFolder(), "output.m4a");
        Download.Callback exportCallback = new Download.Callback() {
            @Override
            public void onProgress(String message, int percent) {
            }

            @Override
            public void onSuccess(String file) {
                recordVideo(audioPath, exportType);
            }

            @Override
            public void onFailure(String reason) {
                dismissDialog();
            }
        };
        // A content uri string is first resolved to a file path, after preparing the file helper;
        // plain paths are used as they are.
        if (filename.startsWith("content://"))
        {
            Uri uri = Uri.parse(filename);
            getFileHelper().prepare();
            filename = getFileHelper().getFilePath(uri);
        }
        getMediaHelper().extractAudio(reference, audioTrack, filename, audioPath, exportCallback, false);
    }

    /**
     * Finds the chapter audio of the selected entry in the current audio source. With no track,
     * nothing happens and no dialog opens. Otherwise it records a PendingAudio, shows its task
     * dialog and starts the download.
     */
    private void downloadAudio()
    {
        AudioSource audioSource = getAudioSource();
        AudioTrack audioTrack = getAudioFile(selectedEntry, audioSource);
        if (audioTrack != null) {
            pendingAudio = new PendingAudio(project, selectedEntry, audioTrack.getFilename(), audioTrack.getSource());
            TaskListener listener = new TaskListener() {
                @Override
                public void onCancelled(Task task) {
                    dismissDialog();
                }

                @Override
                public void onLocationFailed(PendingAudio audio) {
                    if (audio == pendingAudio) {
                        showErrorMessage(getLocalizedString("Audio_Fail_DBT_Location"));
                    }
                }

                @Override
                public void onCompleted(Task task) {
                    // Both onCompleted and onAudioCompleted continue to onAudioReady, and only for
                    // this download.
                    if (task == pendingAudio) {
                        PendingAudio audio = (PendingAudio) task;
                        onAudioReady(audio);
                    }
                }

                @Override
                public void onAudioCompleted(PendingAudio audio) {
                    if (audio == pendingAudio) {
                        onAudioReady(audio);
                    }
                }

                @Override
                public void onProgress(Task task) {
                    if (task == pendingAudio) {
                        updateProgress(task.getProgress());
                    }
                }

                @Override
                public void onFailed(Task task) {
                    dismissDialog();
                }
            };
            // The dialog is shown before the download starts, so progress updates always have a
            // dialog to update.
            showDownloadProgress(pendingAudio);
            getMediaHelper().startDownload(pendingAudio, listener);
        }
    }

    private void showDownloadProgress(Task task)
    {
        showProgressDialog(getMediaHelper().createTaskDialog(task));
    }

    /**
     * The activity's content host is cast to Editor, and saved images and videos are reported to
     * it.
     */
    private Editor getImageHost()
    {
        return (Editor) getBaseActivity().getContentHost();
    }

    private void onDoubleTapEdit()
    {
        // Editing is allowed only when the project enables the bc-allow-text-on-image-edit-text
        // feature. The activity then receives the current text and reference text.
        if (project != null && project.getFeatures().isEnabled("bc-allow-text-on-image-edit-text")) {
            textListener.onTextEdited(project, selectedEntry, text, refText);
        }
    }

    private void addAlignButtons(LinearLayout panel)
    {
        LinearLayout horizontalLayout = new LinearLayout(getActivity());
        horizontalLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
        horizontalLayout.setGravity(Gravity.CENTER);
        // Forcing left-to-right layout keeps the left, center and right icons in that order in
        // right-to-left locales.
        horizontalLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

        alignLeftButton = createIconButton(R.drawable.ic_align_left);
        horizontalLayout.addView(alignLeftButton);
        alignCenterButton = createIconButton(R.drawable.ic_align_center);
        horizontalLayout.addView(alignCenterButton);
        alignRightButton = createIconButton(R.drawable.ic_align_right);
        horizontalLayout.addView(alignRightButton);

        alignLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getTextSettings().setTextAlign(TextAlign.LEFT);
                refreshButtons();
                loadPreview();
            }
        });
        alignCenterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getTextSettings().setTextAlign(TextAlign.CENTER);
                refreshButtons();
                loadPreview();
            }
        });
        alignRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getTextSettings().setTextAlign(TextAlign.RIGHT);
                refreshButtons();
                loadPreview();
            }
        });

        panel.addView(horizontalLayout);
    }

    private void addStyleButtons(LinearLayout panel)
    {
        LinearLayout horizontalLayout = new LinearLayout(getActivity());
        horizontalLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
        horizontalLayout.setGravity(Gravity.CENTER);

        boldButton = createIconButton(R.drawable.ic_bold);
        horizontalLayout.addView(boldButton);

        italicButton = createIconButton(R.drawable.ic_italic);
        horizontalLayout.addView(italicButton);

        boldButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getTextSettings().setBold(!getTextSettings().isBold());
                refreshButtons();
                loadPreview();
            }
        });
        italicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getTextSettings().setItalic(!getTextSettings().isItalic());
                refreshButtons();
                loadPreview();
            }
        });

        panel.addView(horizontalLayout);
    }

    /**
     * Linear map from progress 0..100 onto min..max. For example, progress 25 on 20..100 gives 20
     * + 25 × 80 / 100 = 40.
     */
    private float progressToValue(int progress, float min, float max)
    {
        return min + (progress * (max - min)) / 100f;
    }

    /**
     * The three buttons act as one choice over ShadowType, and refreshButtons highlights the
     * selected one.
     */
    private void addShadowButtons(LinearLayout panel)
    {
        LinearLayout horizontalLayout = new LinearLayout(getActivity());
        horizontalLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
        horizontalLayout.setGravity(Gravity.CENTER);

        noShadowButton = createIconButton(R.drawable.ic_no_shadow);
        shadowButton = createIconButton(R.drawable.ic_shadow);
        glowButton = createIconButton(R.drawable.ic_glow);

        horizontalLayout.addView(noShadowButton);
        horizontalLayout.addView(shadowButton);
        horizontalLayout.addView(glowButton);

        noShadowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getTextSettings().setShadowType(ShadowType.NONE);
                refreshButtons();
                loadPreview();
            }
        });
        shadowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getTextSettings().setShadowType(ShadowType.SHADOW);
                refreshButtons();
                loadPreview();
            }
        });
        glowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getTextSettings().setShadowType(ShadowType.GLOW);
                refreshButtons();
                loadPreview();
            }
        });

        panel.addView(horizontalLayout);
    }

    private ImageButton createIconButton(int iconResource)
    {
        ImageButton imageButton = new ImageButton(getActivity());
        imageButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        imageButton.setImageResource(iconResource);
        return imageButton;
    }

    /**
     * Inverse of progressToValue, truncated to an int. For example, text width 40 on 20..100 gives
     * (40 − 20) × 100 / 80 = 25.
     */
    private void setSliderValue(Slider slider, float value, float min, float max)
    {
        slider.setProgress((int) ((value - min) * 100f / (max - min)));
    }

    /**
     * Builds a row with a tinted 36 dp icon and a slider that takes the remaining width through
     * weight 1. Every slider change runs onSliderChanged and then loadPreview, and onSliderChanged
     * tells the sliders apart by comparing the view with the stored fields.
     */
    private Slider createSliderRowPadded(ViewGroup panel, int iconRes, int iconPadding, int topPadding)
    {
        LinearLayout horizontalLayout = new LinearLayout(getActivity());
        horizontalLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        horizontalLayout.setPadding(iconPadding, topPadding, dpToPx(18), 0);
        horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);

        ImageView icon = new ImageView(getActivity());
        icon.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(36),
                LinearLayout.LayoutParams.MATCH_PARENT));
        icon.setPadding(dpToPx(6), 0, dpToPx(6), 0);
        icon.setImageResource(iconRes);
        // set icon color
        int color = getIconColor();
        icon.setColorFilter(color);

        horizontalLayout.addView(icon);

        Slider slider = new Slider(getActivity());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.MATCH_PARENT,
                1.0f
        );
        layoutParams.setMargins(0, 0, 0, 0);
        slider.setLayoutParams(layoutParams);
        slider.setPadding(dpToPx(4), dpToPx(8), 0, dpToPx(8));
        slider.setBarColor(getSliderBarColor());
        slider.setProgressColor(getSliderProgressColor());
        slider.setOnSeekBarChangeListener(new Slider.Listener() {
            @Override
            public void onProgressChanged(Slider slider, int progress) {
                onSliderChanged(slider, progress);
                loadPreview();
            }
        });
        horizontalLayout.addView(slider);
        panel.addView(horizontalLayout);

        return slider;
    }

    private Slider createSliderRow(ViewGroup panel, int iconRes)
    {
        // Default row padding: 18 dp at the start and 6 dp at the top.
        return createSliderRowPadded(panel, iconRes, dpToPx(18), dpToPx(6));
    }

    /**
     * These conversions between percent and pixels of the composed image need outputBitmap, so
     * they are only used after a render. For example, 3% of a 1080 px width is 32 px after
     * truncation.
     */
    private int percentToPixelX(float percentValue)
    {
        return (int) (percentValue * outputBitmap.getWidth() / 100.0f);
    }

    public float pixelXToPercent(int pixelX)
    {
        return (float) (pixelX * 100.0 / outputBitmap.getWidth());
    }

    public int percentToPixelY(float percentValue)
    {
        return (int) (percentValue * outputBitmap.getHeight() / 100.0f);
    }

    public float pixelYToPercent(int pixelY)
    {
        return (float) (pixelY * 100.0 / outputBitmap.getHeight());
    }

    /**
     * The cast truncates toward zero, so negative results round up. For example, progress 14 on
     * −20..100 gives −3.2, which becomes −3.
     */
    private int progressToIntValue(int progress, float min, float max)
    {
        return (int)progressToValue(progress, min, max);
    }

    private int getPickerMargin()
    {
        return dpToPx(16);
    }

    private void renderPreview(Bitmap backgroundBitmap)
    {
        // Returns unless a loadPreview request is pending. This also ignores a Glide callback that
        // arrives after the request was cleared by an image tile click.
        if (!previewPending) {
            return;
        }

        TextSettings settings = getTextSettings();
        Bitmap drawBitmap;

        if (getTextSettings().hasImageAdjustments()) {
            // regenerate the adjusted image only when the adjustments have changed
            if (lastSettings == null
                    || settings.getCornerRadius() != lastSettings.getCornerRadius()
                    || settings.getHue() != lastSettings.getHue()
                    || settings.getSaturation() != lastSettings.getSaturation()
                    || settings.getContrast() != lastSettings.getContrast()) {
                recycleScaledBitmap();
                // The adjustment works from the background passed in, so it includes any rounded
                // corners.
                scaledBitmap = Util.adjustImage(backgroundBitmap, settings.getSaturation(), settings.getHue(),
                        settings.getContrast());
            }
            drawBitmap = scaledBitmap;
        } else {
            drawBitmap = backgroundBitmap;
        }

        if (outputBitmap == null) {
            // preview is same size as current background
            Bitmap.Config config = drawBitmap.getConfig();
            if (config == null)
                config = Bitmap.Config.ARGB_8888;
            // If a full-size bitmap does not fit in memory, a half-size RGB_565 bitmap is used,
            // and the background is then stretched into it below.
            try {
                outputBitmap = Bitmap.createBitmap(drawBitmap.getWidth(),
                        drawBitmap.getHeight(), config);
            } catch (OutOfMemoryError err) {
                // lower memory needs, but probably also lower quality
                outputBitmap = Bitmap.createBitmap(drawBitmap.getWidth() / 2, drawBitmap.getHeight() / 2,
                        Bitmap.Config.RGB_565);
            }
        }

        Canvas canvas = new Canvas(outputBitmap);
        // cleared so that the rounded corners do not keep the last render's pixels
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // Equal widths are drawn directly; otherwise the background is scaled to fill the output,
        // as after the half-size fallback.
        if (drawBitmap.getWidth() == outputBitmap.getWidth()) {
            canvas.drawBitmap(drawBitmap, 0, 0, null);
        } else {
            // manually stretch to match the output size
            Rect rect = new Rect();
            rect.set(0, 0, outputBitmap.getWidth() - 1, outputBitmap.getHeight() - 1);
            canvas.drawBitmap(drawBitmap, null, rect, null);
        }

        int canvasHeight = outputBitmap.getHeight();

        // The watermark is drawn before the text, so the text lies over it.
        drawWatermark(canvas);

        if (Strings.isNotEmpty(text)) {
            // Example: if the text at the starting size covers 95% of the image height, the size
            // drops by 0.5 until the text is at most 80%, and that size is kept. The size then
            // grows by 2 until the text covers at least 90%, and that larger size becomes the
            // slider maximum. The text is then centered vertically.
            if (autoFitPending) {
                // text height as a percentage of the image height
                float currentPercent = measureTextHeight() * 100.0f / canvasHeight;

                // reduce text size while the text is taller than 80%
                while (currentPercent > 80.0f) {
                    settings.setTextSize(UnitType.PERCENT, settings.getTextSize() - .5f);
                    currentPercent = measureTextHeight() * 100.0f / canvasHeight;
                }

                float fittedSize = settings.getTextSize();
                // increase text size until it fills at least 90% to find the maximum size
                while (currentPercent < 90.0f) {
                    settings.setTextSize(UnitType.PERCENT, settings.getTextSize() + 2);
                    currentPercent = measureTextHeight() * 100.0f / canvasHeight;
                }
                maxSizePercent = settings.getTextSize();
                // set back to the fitted size
                settings.setTextSize(UnitType.PERCENT, fittedSize);
                setSliderValue(sizeSlider, settings.getTextSize(), getMinSizePercent(), getMaxSizePercent());
                settings.setPositionY(UnitType.PERCENT, 0);
                settings.setVerticalAlign(Alignment.CENTER);
            }

            // The image size is set before drawing, as in measureTextHeight, so the renderer works
            // against this output size.
            getTextSettings().setImageWidth(outputBitmap.getWidth());
            getTextSettings().setImageHeight(outputBitmap.getHeight());

            textHeight = getTextRenderer().drawText(canvas, getTextSettings(),
                    typeface, text, refText);
        }
        // Both flags are cleared even when there is no text, so a render without text still ends
        // the pending request and turns off auto-fit.
        autoFitPending = false;
        previewPending = false;

        if (lastSettings == null) {
            lastSettings = new TextSettings();
        }

        // The copy is taken after auto-fit, so the next render compares against the settings that
        // were actually drawn.
        lastSettings.copyFrom(settings);

        Activity activity = getActivity();
        if (activity != null) {
            // The bitmap is set through runOnUiThread because renderPreview is also called from
            // Glide's listener.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    previewImage.setImageBitmap(outputBitmap);
                    previewImage.requestLayout(); // Request layout explicitly
                }
            });
        }
    }

    /**
     * widthSlider shows the text width on a 20..100 scale.
     */
    private void updateWidthSlider()
    {
        if (widthSlider != null) {
            setSliderValue(widthSlider, getTextSettings().getTextWidth(),
                    20, 100);
        }
    }

    /**
     * Four-column grid of the configured background images. Item 0 opens the device picker; any
     * other item sets that asset as the background, frees the old bitmaps and redraws.
     */
    private TabPage createImageTab() {
        ViewGroup panel = createPaddedPanel(0);
        TabPage tabPage = new TabPage(panel);
        tabPage.setIcon(R.drawable.ic_image);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            RecyclerView imageRecyclerView = new RecyclerView(activity);
            imageRecyclerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            imageRecyclerView.setPadding(dpToPx(1), dpToPx(1), dpToPx(1), dpToPx(1));
            imageRecyclerView.setHasFixedSize(true);
            GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 4);
            imageRecyclerView.setLayoutManager(layoutManager);

            ImageList sourceFileList = getBackgroundImages();

            imageAdapter = new FontAdapter(getActivity(), getLibrary(), sourceFileList);
            int accentColor = getAccentColor();
            imageAdapter.setAccentColor(accentColor);
            imageAdapter.setListener(new FontAdapter.Listener() {
                @Override
                public void onItemClick(View v, int itemIndex) {
                    // Clearing the flag first keeps the loadPreview below from being dropped
                    // because of an unfinished render.
                    previewPending = false;
                    if (itemIndex == 0) {
                        // first item picks an image from the device
                        chooseImage();
                    } else {
                        ImageItem entry = imageAdapter.getItem(itemIndex);
                        getTextSettings().setImage(ImageSource.ASSETS,
                                entry.getFilename());
                        recycleBitmaps();
                        loadPreview();
                    }
                }
            });

            imageRecyclerView.setAdapter(imageAdapter);
            panel.addView(imageRecyclerView);
        }

        return tabPage;
    }

    /**
     * The saturation/value square sits on the left and the hue strip with the lightness slider on
     * the right, weighted 0.9 to 1.1. Both pickers redraw from their layout listeners, because
     * their sizes are known only after layout.
     */
    private TabPage createColorTab() {
        // text color picker: saturation/value square, hue strip and lightness slider
        LinearLayout panel = createPanel();
        panel.setOrientation(LinearLayout.HORIZONTAL);
        TabPage tabPage = new TabPage(panel);
        tabPage.setIcon(R.drawable.ic_color);

        LinearLayout pickerLayout = new LinearLayout(getActivity());
        pickerLayout.setLayoutParams(new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.MATCH_PARENT, 0.9f));
        pickerLayout.setPadding(dpToPx(18), dpToPx(6), dpToPx(6), dpToPx(12));
        pickerLayout.setOrientation(LinearLayout.VERTICAL);
        panel.addView(pickerLayout);
        pickerLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                updateSaturationView();
            }
        });

        saturationView = new ImageView(getActivity());
        saturationView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        saturationView.setScaleType(ImageView.ScaleType.FIT_XY);
        pickerLayout.addView(saturationView);
        saturationView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() != MotionEvent.ACTION_MOVE) {
                    return false;
                }
                // Only down and move events pick a color; other actions are not consumed. The
                // color uses the current hue and the touch point's saturation and value.
                int color = pickColorAt((int) event.getX(), (int) event.getY());
                getTextSettings().setColor(color);
                updateSaturationView();
                loadPreview();
                return true;
            }
        });

        LinearLayout hueLayout = new LinearLayout(getActivity());
        hueLayout.setLayoutParams(new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1.1f));
        hueLayout.setPadding(0, dpToPx(8), dpToPx(10), 0);
        hueLayout.setOrientation(LinearLayout.VERTICAL);
        panel.addView(hueLayout);
        hueLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                updateHueView();
            }
        });

        hueView = new ImageView(getActivity());
        hueView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        hueView.setScaleType(ImageView.ScaleType.FIT_XY);
        hueLayout.addView(hueView);
        hueView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() != MotionEvent.ACTION_MOVE) {
                    return false;
                }
                // The square is redrawn too, because its gradient depends on the hue.
                hue = hueFromX((int) event.getX());
                applyTextColor(hue);
                updateHueView();
                updateSaturationView();
                loadPreview();
                return true;
            }
        });

        // The lightness slider sits under the hue strip with smaller padding than the other rows
        // and maps to 50..100.
        lightnessSlider = createSliderRowPadded(hueLayout, R.drawable.ic_brightness, dpToPx(4), dpToPx(12));

        return tabPage;
    }

    /**
     * Loads the background only when sourceBitmap is empty, then renders through Glide or
     * directly. The pending flag is set first, so a second call during a render returns at once.
     */
    private void loadPreview()
    {
        if (previewPending) {
            return;
        }

        previewPending = true;
        TextSettings settings = getTextSettings();

        if (sourceBitmap == null) {
            // load the background image
            switch (settings.getImageSource()) {
                case ASSETS:
                    // Asset images load from the asset context, and storage images are decoded
                    // from the file path. If neither gives a bitmap, the black square below is
                    // used.
                    sourceBitmap = Util.loadAssetBitmap(getAssetContext(), getSourceImagePath());
                    break;
                case STORAGE:
                    sourceBitmap = BitmapFactory.decodeFile(getSourceImagePath());
                    break;
                default:
                    break;
            }
            if (sourceBitmap == null) {
                // use a black square when no background image could be loaded
                int width = 1080;
                int height = 1080;
                sourceBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(sourceBitmap);
                canvas.drawColor(Color.BLACK);
            }
            // A new background resets lastSettings, so corners and adjustments are redone for it.
            lastSettings = null;
        }

        if (sourceBitmap != null) {
            // Rounding runs only when the radius is positive and differs from the last render. The
            // radius is a percent of the image width: 5 on a 1080 px image gives 54 px. Glide's
            // listener then renders the rounded bitmap, or the unrounded background if the load
            // fails.
            if (settings.getCornerRadius() > 0 && (lastSettings == null
                    || settings.getCornerRadius() != lastSettings.getCornerRadius())) {
                // round the corners of the background image
                int radius = sourceBitmap.getWidth() * settings.getCornerRadius() / 100;
                Glide.with(getBaseActivity()).asBitmap().load(sourceBitmap)
                        .transform(new RoundedCorners(radius))
                        .listener(new RequestListener<Bitmap>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model,
                                                        Target<Bitmap> target,
                                                        boolean isFirstResource)
                            {
                                renderPreview(sourceBitmap);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, Object model,
                                                           Target<Bitmap> target, DataSource dataSource,
                                                           boolean isFirstResource)
                            {
                                // Kept so later renders with the same radius can reuse it without
                                // calling Glide again.
                                previewBitmap = resource;
                                renderPreview(previewBitmap);
                                return false;
                            }
                        })
                        .submit();
            } else {
                // corners are unchanged, so reuse the existing rounded bitmap
                renderPreview(settings.getCornerRadius() > 0 ? previewBitmap : sourceBitmap);
            }
        }
    }

    /**
     * The preview gets the screen height minus the toolbar, the tab bar and 220 dp for the tabs.
     * Example: a 2000 px tall, 1080 px wide screen with 300 px of bars and 660 px for 220 dp
     * leaves 1040 px. That is less than the width, so the height is fixed at 1040 px; with 1080 px
     * or more the preview wraps its content.
     */
    private void layoutPreview()
    {
        int imageHeight = getScreenHeight();
        int imageWidth = getScreenWidth();
        int topHeight = getMainActivity().getToolbarHeight() + getMainActivity().getTabBarHeight();
        imageHeight -= topHeight;
        // leave room for the editing tabs
        imageHeight -= dpToPx(220);
        // wrap the preview if there is room for it to be as tall as it is wide
        if (imageHeight >= imageWidth) {
            imageHeight = LinearLayout.LayoutParams.WRAP_CONTENT;
        }
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                imageHeight);
        previewImage.setLayoutParams(layoutParams);
    }

    private TextSettings getTextSettings() {
        return textSettings;
    }

    /**
     * Returns the first configured watermark image, or null when none is configured, which turns
     * drawWatermark off.
     */
    private String getWatermarkPath()
    {
        ImageList watermarkImages = getAppConfig().getImages().getImagesOfType("watermark");
        return watermarkImages == null || watermarkImages.isEmpty() ? null :
                watermarkImages.get(0).getFilename();
    }

    /**
     * The width is a percent of the output width, and the height follows the watermark's aspect
     * ratio: 20% of 1080 px is 216 px, and a 400 by 100 image then gets 54 px. Position and margin
     * from the config give the top-left corner.
     */
    private void drawWatermark(Canvas canvas)
    {
        String watermarkPath = getWatermarkPath();
        if (Strings.isNotEmpty(watermarkPath)) {
            // load watermark image the first time
            if (watermarkBitmap == null)
                watermarkBitmap = Util.loadAssetBitmap(getAssetContext(), watermarkPath);
            Config appConfig = getConfig();
            int margin = appConfig.getInt("text-on-image-watermark-margin");
            int widthPercent = appConfig.getInt("text-on-image-watermark-width");
            Position position = Position.fromString(appConfig.getString("text-on-image-watermark-position"));
            // image width
            int width = outputBitmap.getWidth() * widthPercent / 100;
            // keep the watermark's aspect ratio
            double ratio = watermarkBitmap.getHeight() / (double)watermarkBitmap.getWidth();
            int height = (int)(ratio * width);
            Point topLeft = Position.getTopLeft(position, outputBitmap.getWidth(),
                    outputBitmap.getHeight(), width, height, margin);
            Rect imageRect = new Rect();
            imageRect.set(topLeft.getX(), topLeft.getY(), topLeft.getX()
                    + width, topLeft.getY() + height);
            canvas.drawBitmap(watermarkBitmap, null, imageRect, null);
        }
    }

    /**
     * True when the app config lists more than one font; decides whether the tab from
     * createFontTab is shown.
     */
    private boolean hasMultipleFonts()
    {
        return getLibrary().getAppConfig().getFonts().getCount() > 1;
    }

    private ImageList getBackgroundImages()
    {
        return getLibrary().getAppConfig().getImages().getImagesOfType("background");
    }

    /**
     * When no image is chosen yet, picks a random configured background and stores it in the
     * settings, so later calls return the same image. With no backgrounds configured, the
     * settings' path is returned unchanged.
     */
    private String getSourceImagePath()
    {
        if (!getTextSettings().hasImage()) {
            ImageList sourceImages = getBackgroundImages();
            if (!sourceImages.isEmpty()) {
                // pick a random background image
                int randomImageIndex = new Random().nextInt(sourceImages.size());
                getTextSettings().setImage(ImageSource.ASSETS,
                        sourceImages.get(randomImageIndex).getFilename());
            }
        }
        return getTextSettings().getImagePath();
    }

    /**
     * Calculate and return the height of the text in pixels based on the current font and text
     * @return height in pixels
     */
    private int measureTextHeight()
    {
        // Needs outputBitmap, so it is called only from renderPreview after that bitmap exists.
        getTextSettings().setImageWidth(outputBitmap.getWidth());
        getTextSettings().setImageHeight(outputBitmap.getHeight());
        return getTextRenderer().measureTextHeight(getTextSettings(), typeface, text, refText);
    }

    /**
     * Caches the typeface for the current font. Renders use the cached value, so this must run
     * after every font change.
     */
    private void loadFont()
    {
        String font = getTextSettings().getFont();
        typeface = getFontManager().getTypeface(getContext(), getLibrary(), font);
    }

    /**
     * Maps the host's action codes to the four export methods; other codes are ignored.
     */
    public void handleAction(int actionType)
    {
        switch (actionType)
        {
            case 200:
                shareImage();
                break;
            case 201:
                shareVideo();
                break;
            case 202:
                saveImage();
                break;
            case 203:
                saveVideo();
                break;
        }
    }

    /**
     * For both images and video, 1 saves and 2 shares.
     */
    public void saveImage() {
        exportImage(1);
    }

    public void saveVideo() {
        exportVideo(1);
    }

    public void shareImage() {
        exportImage(2);
    }

    public void shareVideo() {
        exportVideo(2);
    }
    /**
     * The arguments are updated so a recreated view reads the edited text. autoFitPending is not
     * reset, so the text size stays as it was.
     */
    public void updateText(String newText, String refText) {
        this.text = newText;
        this.refText = refText;
        Bundle args = getArguments();
        if (args != null) {
            args.putString("text", this.text);
            args.putString("ref-text", this.refText);
        }
        loadPreview();
    }

    // Method to allow the activity to set a new background path and regenerate the preview
    public void setBackgroundPath(String path) {
        // An empty path keeps the current image setting, but the bitmaps are still freed and the
        // image is loaded again.
        if (Strings.isNotEmpty(path)) {
            getTextSettings().setImage(ImageSource.STORAGE,
                    path);
        }
        recycleBitmaps();
        loadPreview();
    }

    /**
     * Continues only when the permission is granted and storage is ready for this export type's
     * request code. With scoped storage the JPEG is saved straight to shared media by name.
     * Otherwise it is written to the export path, scanned, and exposed through a file uri.
     */
    public void exportImage(int exportType) {
        int requestCode = exportType == 2 ? 205 : 204;
        PermissionHandler permissions = getPermissions();
        boolean granted = permissions.hasPermission(requestCode);
        if (granted) {
            granted = permissions.isStorageReady(requestCode);
        }
        if (granted) {
            String filename = getExportFilePath(reference, "jpg");
            Uri fileUri = null;
            if (Device.isScopedStorage()) {
                // only the file name is needed; the image is written to shared storage
                filename = getExportFileName(reference) + ".jpg";
                fileUri = saveImageToFile(filename);
            } else {
                Files.createFolder(Files.getParentFolder(filename));
                if (saveBitmapToFile(filename))
                {
                    fileUri = getFileHelper().getUriForFile(new File(filename));
                    scanMediaFile(filename);
                }
            }

            if (fileUri != null) {
                // Sharing sends the image with the reference text. Saving reports it to the editor
                // host, with a uri only under scoped storage.
                if (exportType == 2) {
                    // share image
                    ShareHelper shareHelper = new ShareHelper(getActivity(), getAppDefinition());
                    logShare("image", reference);
                    String shareText = getReferenceText();
                    shareHelper.shareImage(getLocalizedString("Share_Image"), fileUri,
                            shareText);
                } else {
                    Uri shareUri = Device.isScopedStorage() ? fileUri : null;
                    getImageHost().onImageSaved(filename, shareUri);
                }
            }
        }
    }

    /**
     * exportType is stored before the permission check, so a later onAudioReady uses it. When
     * permission and storage are ready, the progress dialog opens and prepareAudioFile reports to
     * an ExportCallback, which either goes on to exportAudio or starts the download flow.
     */
    public void exportVideo(int exportType)
    {
        int requestCode = exportType == 2 ? 206 : 209;
        PermissionHandler permissions = getPermissions();
        boolean granted = permissions.hasPermission(requestCode);
        this.exportType = exportType;
        if (granted) {
            granted = permissions.isStorageReady(requestCode);
        }
        if (granted) {
            showExportProgress(exportType);
            AudioTrack audioTrack = selectedEntry.getChapter(reference.getChapterNumber()).getAudioFile();
            prepareAudioFile(audioTrack, new ExportCallback(this, audioTrack, exportType));
        }
    }

    private String getReferenceText()
    {
        return getLibrary().getShareText(reference);
    }

    /**
     * Falls back to the app's default font when there is no project or entry, or the project gives
     * no font.
     */
    private void initFont()
    {
        // use the book's font, or the default font if the book has none
        String fontName = project != null && selectedEntry != null
                ? project.getFont(selectedEntry) : null;

        if (Strings.isEmpty(fontName))
            fontName = getLibrary().getAppConfig().getFonts().getDefaultFont().getName();

        getTextSettings().setFont(fontName);

        loadFont();
    }

    /**
     * Fails at once if the host activity does not implement OnSelectedTextListener, because the
     * photo picker and double-tap handlers call it directly.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                textListener = (OnSelectedTextListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnSelectedTextListener");
            }
        }
    }

    /**
     * Order matters here. Settings and font must exist before the tabs are built and refreshEditor
     * copies them into the controls. The gesture detectors are created before the view is
     * attached, so they exist before the first touch. autoFitPending is set again just before the
     * first loadPreview.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_text_on_image, container, false);
        rootView = view;
        BaseBundle args = getArguments();
        if (args != null) {
            text = args.getString("text");
            refText = args.getString("ref-text");
            String keyName = args.getString("reference");
            reference = new Reference(keyName);
            // Project and entry stay null when the collection is not found, and later code checks
            // project before using it.
            project = getLibrary().getBookCollection(reference.getCollectionId());
            if (project != null)
                selectedEntry = project.getBook(reference.getBookId());
        }
        loadTextStyle();
        lastSettings = null;
        initFont();
        registerPhotoPicker();
        prepareView();

        previewImage = view.findViewById(R.id.image_preview);
        previewImage.setAdjustViewBounds(true);
        previewImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                scaleDetector.onTouchEvent(event);
                return true;
            }
        });
        gestureDetector = new GestureDetectorCompat(previewImage.getContext(), new GestureListener());
        scaleDetector = new ScaleGestureDetector(previewImage.getContext(), new ScaleListener());

        setupTabs();

        // refresh the fields with the state
        refreshEditor();

        // fit the text size on the first render
        autoFitPending = true;
        layoutPreview();
        loadPreview();

        return view;
    }

    /**
     * True whenever a reference key was passed in, whether or not refText is empty.
     */
    public boolean hasReferenceText() {
        BaseBundle args = getArguments();
        return args != null && Strings.isNotEmpty(args.getString("reference"));
    }

    @Override
    public int getHelpId() {
        return 75;
    }

    /**
     * Single slider for the corner radius, 0 to 10 percent of the image width, applied by
     * loadPreview.
     */
    private TabPage createCornersTab() {
        LinearLayout panel = createPanel();
        TabPage tabPage = new TabPage(panel);
        tabPage.setIcon(R.drawable.ic_rounded_corners);

        cornerRadiusSlider = createSliderRow(panel, R.drawable.ic_rounded_corners);

        return tabPage;
    }

    /**
     * Sliders for the image hue (−100 to 100), saturation (−80 to 80) and contrast (−100 to 100).
     * renderPreview compares these values with lastSettings and rebuilds scaledBitmap when they
     * change.
     */
    private TabPage createAdjustTab()
    {
        LinearLayout panel = createPanel();
        TabPage tabPage = new TabPage(panel);
        tabPage.setIcon(R.drawable.ic_hue);

        // hue slider
        hueSlider = createSliderRow(panel, R.drawable.ic_hue);

        // saturation slider
        saturationSlider = createSliderRow(panel, R.drawable.ic_saturation);

        // contrast slider
        contrastSlider = createSliderRow(panel, R.drawable.ic_contrast);

        return tabPage;
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Returning true on down lets the detector keep tracking the gesture, so scrolls and
         * double taps are reported.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            onDoubleTapEdit();
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return true;
        }

        /**
         * Moves the text box by the drag distance, converted from view pixels to image pixels.
         * Example: a 1080 px image shown in a 540 px view gives a scale of 2, so a 10 px drag to
         * the left moves x by 20 image pixels. x stays at least 3% from the left edge, and the box
         * stays 3% from the right edge. y stays between 3% from the top and the text height plus
         * 3% from the bottom.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (!scaling && outputBitmap != null) {
                TextSettings settings = getTextSettings();
                float scale = (float) outputBitmap.getWidth() / previewImage.getWidth();
                // don't go off left edge
                int newX = Math.max(percentToPixelX(settings.getPositionX()) - (int) (distanceX * scale),
                        percentToPixelX(3.0f));
                settings.setPositionX(Math.min(pixelXToPercent(newX), 100 - settings.getTextWidth() - 3));

                // limit top and bottom of text to available bounds of image
                int newY = Math.min(Math.max(percentToPixelY(settings.getPositionY()) - (int) (distanceY * scale),
                                percentToPixelY(3.0f)),
                        Math.max(0, outputBitmap.getHeight() - textHeight - percentToPixelY(3.0f)));
                settings.setPositionY(UnitType.PERCENT, pixelYToPercent(newY));
                // Placing the text by hand turns off vertical centering.
                settings.setVerticalAlign(Alignment.NONE);
                loadPreview();
            }
            return true;
        }

    }

    /**
     * A pinch multiplies the text width by the scale factor: width 50 with factor 1.1 gives 55
     * before setTextWidth's caps. The width slider is then updated to match.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float textWidth = getTextSettings().getTextWidth();
            textWidth *= detector.getScaleFactor();

            setTextWidth(textWidth);
            updateWidthSlider();
            loadPreview();

            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            scaling = true;
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            scaling = false;
        }

    }

    private float[] getHsvFromColor()
    {
        // A new array is returned on each call, so callers may change it freely.
        float[] hsv = new float[3];
        int color = getTextColorValue();
        Color.colorToHSV(color, hsv);
        if (hsv[2] == 0)
            hsv[1] = saturation; // allow pure black to be whatever saturation (hue doesn't exist on black)
        return hsv;
    }

    /**
     * Saturation grows from left to right, and value is inverted from top to bottom. Both are
     * clamped to 0..1 inside the 8 dp inset. Example: a 300 px wide view with a 24 px inset maps x
     * 150 to (150 − 24) / 252 = 0.5.
     */
    private int pickColorAt(int x, int y) {
        // Convert touch coordinates to saturation and value
        int inset = dpToPx(8);
        float saturation = Math.max(0, (x - inset)
                / (float) (saturationView.getWidth() - inset * 2));
        // The picked saturation is stored, so getHsvFromColor can restore it when the picked color
        // is black.
        this.saturation = Math.min(1, saturation);
        float value = Math.max(0, Math.min(1, 1 - (y - inset)
                / (float) (saturationView.getHeight() - inset * 2))); // Invert value
        float[] hsv = new float[]{hue, this.saturation, value};
        return Color.HSVToColor(hsv);
    }

    /**
     * Inverse of the marker position in createHueStrip, clamped to 0..360, with integer math that
     * truncates. With a 336 px strip and a 32 px margin, x 200 gives (168 × 360) / 336 = 180.
     */
    private int hueFromX(int x) {
        // Map x to the hue range [0, 360]
        int stripWidth = hueView.getWidth() - getPickerMargin() * 2;
        int pickedHue = (x - getPickerMargin()) * 360 / stripWidth;
        return Math.max(0, Math.min(pickedHue, 360));
    }

}
