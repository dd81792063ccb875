package dialogs;

import java.util.EnumSet;

import model.DialogResult;
import model.ProgressStyle;

/**
 * What a dialog shows: title, message, its buttons and an optional progress bar. DialogView
 * shows it.
 */
public class Dialog {
    private final String title;
    private final String message;
    private EnumSet<DialogResult> buttons = EnumSet.noneOf(DialogResult.class);
    private ProgressStyle progressStyle;
    private DialogListener listener;

    public Dialog(String title, String message) {
        this.title = title;
        this.message = message;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public void setYesNoButtons() {
        setButtons(EnumSet.of(DialogResult.YES, DialogResult.NO));
    }

    public EnumSet<DialogResult> getButtons() {
        return buttons;
    }

    public void setButtons(EnumSet<DialogResult> buttons) {
        this.buttons = buttons;
    }

    /**
     * Null when the dialog has no progress bar.
     */
    public ProgressStyle getProgressStyle() {
        return progressStyle;
    }

    public void setProgressStyle(ProgressStyle progressStyle) {
        this.progressStyle = progressStyle;
    }

    public DialogListener getListener() {
        return listener;
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }
}
