package app.textimage;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.EnumSet;

import audio.Result;
import dialogs.Dialog;
import dialogs.DialogView;
import library.AppConfig;
import library.AudioSource;
import library.AudioTrack;
import library.Entry;
import library.Library;
import library.Reference;
import model.Config;
import model.DialogResult;
import platform.Device;
import platform.PermissionHandler;
import tools.FileHelper;
import tools.FileUtil;
import tools.FontManager;
import tools.MediaHelper;
import tools.TextRenderer;
import tools.Util;
import utils.Strings;
import views.R;
import widgets.ExportListener;

/**
 * What a screen of the app gets from its host: the app definition, helpers, dialogs and messages,
 * and the chapter audio for exports. It is hosted by MainActivity.
 */
public abstract class BaseFragment extends Fragment {
    private Context appContext;
    private FileHelper fileHelper;
    private TextRenderer textRenderer;
    private FontManager fontManager;
    private DialogView dialogView;
    /**
     * The track that prepareAudioFile last looked for, so that a download fetches the same one.
     */
    private AudioTrack preparedAudio;

    public abstract int getHelpId();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        appContext = context.getApplicationContext();
    }

    /**
     * Has the host rebuild its action bar, whose items act on this screen.
     */
    public void prepareView() {
        requireActivity().invalidateOptionsMenu();
    }

    public Library getLibrary() {
        return Library.getInstance(getSafeContext());
    }

    public AppConfig getAppConfig() {
        return getLibrary().getAppConfig();
    }

    public Config getConfig() {
        return getLibrary().getConfig();
    }

    public Library getAppDefinition() {
        return getLibrary();
    }

    public int dpToPx(int dp) {
        return Util.dpToPixels(getSafeContext(), dp);
    }

    public int getScreenWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    public int getScreenHeight() {
        return getResources().getDisplayMetrics().heightPixels;
    }

    public MainActivity getBaseActivity() {
        return (MainActivity) getActivity();
    }

    public MainActivity getMainActivity() {
        return getBaseActivity();
    }

    /**
     * The application context, which stays usable after the fragment is detached.
     */
    public Context getSafeContext() {
        return appContext;
    }

    public Context getAssetContext() {
        return getSafeContext();
    }

    public String getTempFolder() {
        File folder = new File(getSafeContext().getCacheDir(), "temp");
        folder.mkdirs();
        return folder.getPath();
    }

    /**
     * Below API 29 the shared Pictures or Movies folder of the app, otherwise the app's own
     * export folder (the file is then copied into shared media).
     */
    public String getExportFilePath(Reference reference, String extension) {
        String fileName = getExportFileName(reference) + "." + extension;
        File folder = Device.isScopedStorage() ? new File(getSafeContext().getFilesDir(), "export")
                : new File(Environment.getExternalStoragePublicDirectory(getFileHelper().getMediaFolder(fileName)),
                getLibrary().getFolderName());
        return new File(folder, fileName).getPath();
    }

    /**
     * The share text as a file name, for example "John_3_16".
     */
    public String getExportFileName(Reference reference) {
        String name = getLibrary().getShareText(reference);
        return Strings.isEmpty(name) ? "text-on-image" : name.replaceAll("[^\\p{L}\\p{N}]+", "_");
    }

    /**
     * The string resource of that name; the name itself when there is none.
     */
    public String getLocalizedString(String id) {
        int resId = getResources().getIdentifier(id, "string", getSafeContext().getPackageName());
        return resId != 0 ? getString(resId) : id;
    }

    public void logShare(String type, Reference reference) {
        Log.i("Share", type + " " + reference.getReferenceKey());
    }

    public PermissionHandler getPermissions() {
        return new PermissionHandler(requireActivity());
    }

    public FileHelper getFileHelper() {
        if (fileHelper == null) {
            fileHelper = new FileHelper(getSafeContext());
        }
        return fileHelper;
    }

    public MediaHelper getMediaHelper() {
        return new MediaHelper(getSafeContext(), getBaseActivity().getMediaProcessor());
    }

    public TextRenderer getTextRenderer() {
        if (textRenderer == null) {
            textRenderer = new TextRenderer();
        }
        return textRenderer;
    }

    public FontManager getFontManager() {
        if (fontManager == null) {
            fontManager = new FontManager();
        }
        return fontManager;
    }

    /**
     * One dialog shows at a time: a new one replaces the open one.
     */
    public void showDialog(Dialog dialog) {
        dismissDialog();
        dialogView = new DialogView(requireActivity(), dialog);
        dialogView.show();
    }

    public void showProgressDialog(Dialog dialog) {
        showDialog(dialog);
    }

    public void updateProgress(int percent) {
        if (dialogView != null) {
            dialogView.setProgress(percent);
        }
    }

    public void dismissDialog() {
        if (dialogView != null) {
            dialogView.dismiss();
            dialogView = null;
        }
    }

    public void showMessage(String message) {
        Toast.makeText(getSafeContext(), message, Toast.LENGTH_LONG).show();
    }

    public void showErrorMessage(String message) {
        Dialog dialog = new Dialog(getLocalizedString("Error"), message);
        dialog.setButtons(EnumSet.of(DialogResult.OK));
        showDialog(dialog);
    }

    public void showFileError(String file) {
        showErrorMessage(getString(R.string.File_Error, file));
    }

    public boolean isFragmentActive() {
        return isAdded() && !isRemoving() && getActivity() != null && !getActivity().isFinishing();
    }

    /**
     * Only on a network that costs nothing by the byte.
     */
    public boolean canDownloadWithoutAsking() {
        return Device.isUnmeteredNetwork(getSafeContext());
    }

    public AudioSource getAudioSource() {
        return preparedAudio != null ? preparedAudio.getSource() : null;
    }

    /**
     * The track last prepared for export, when it comes from that source.
     */
    public AudioTrack getAudioFile(Entry entry, AudioSource source) {
        return preparedAudio != null && preparedAudio.getSource() == source ? preparedAudio : null;
    }

    /**
     * Looks for the track in the app's audio folder: a readable file is ready, one that cannot be
     * read is an error; a missing one must be downloaded, or is not found when no source can
     * deliver it.
     */
    public void prepareAudioFile(AudioTrack track, ExportListener listener) {
        preparedAudio = track;
        File file = track != null ? new File(FileUtil.getAudioFolder(getSafeContext()), track.getFilename()) : null;
        Result result = new Result(file);
        if (file != null && file.exists()) {
            if (isReadable(file)) {
                listener.onReady(result);
            } else {
                listener.onError(result);
            }
        } else if (track != null && track.getSource() != null) {
            listener.onDownloadRequired(result);
        } else {
            listener.onNotFound(result);
        }
    }

    private static boolean isReadable(File file) {
        try (FileInputStream in = new FileInputStream(file)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
