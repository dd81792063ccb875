package dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import model.DialogResult;
import model.ProgressStyle;
import views.R;

/**
 * Shows a Dialog as an AlertDialog: YES and OK on the positive button, NO and CANCEL on the negative
 * one, and a spinner or percent bar for a progress style. A button closes the dialog, then tells
 * the listener.
 */
public class DialogView {
    private final AlertDialog alertDialog;
    private ProgressBar progressBar;

    public DialogView(Context context, Dialog dialog) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(dialog.getTitle())
                .setMessage(dialog.getMessage())
                .setCancelable(false);
        if (dialog.getProgressStyle() != null) {
            boolean bar = dialog.getProgressStyle() == ProgressStyle.HORIZONTAL;
            progressBar = new ProgressBar(context, null,
                    bar ? android.R.attr.progressBarStyleHorizontal : android.R.attr.progressBarStyle);
            progressBar.setIndeterminate(!bar);
            progressBar.setMax(100);
            LinearLayout frame = new LinearLayout(context);
            int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
            frame.setPadding(padding, 0, padding, 0);
            frame.addView(progressBar, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            builder.setView(frame);
        }
        for (DialogResult result : dialog.getButtons()) {
            DialogInterface.OnClickListener click = (d, which) -> {
                if (dialog.getListener() != null) {
                    dialog.getListener().onButtonClick(this, result);
                }
            };
            switch (result) {
                case YES:
                    builder.setPositiveButton(R.string.Yes, click);
                    break;
                case OK:
                    builder.setPositiveButton(android.R.string.ok, click);
                    break;
                case NO:
                    builder.setNegativeButton(R.string.No, click);
                    break;
                case CANCEL:
                    builder.setNegativeButton(R.string.Cancel, click);
                    break;
            }
        }
        alertDialog = builder.create();
    }

    public void show() {
        alertDialog.show();
    }

    public void dismiss() {
        alertDialog.dismiss();
    }

    public void setProgress(int percent) {
        if (progressBar != null) {
            progressBar.setProgress(percent);
        }
    }
}
