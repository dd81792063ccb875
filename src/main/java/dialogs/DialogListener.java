package dialogs;

import model.DialogResult;

public interface DialogListener {
    void onButtonClick(DialogView dialog, DialogResult result);
}
