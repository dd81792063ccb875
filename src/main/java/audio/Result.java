package audio;

import java.io.File;

import widgets.RetryAction;

/**
 * The audio file that an export looked for, with the action that resumes the export once it is
 * there.
 */
public class Result {
    private final File item;
    private RetryAction retryAction;

    public Result(File item) {
        this.item = item;
    }

    public File getItem() {
        return item;
    }

    public void setRetryAction(RetryAction retryAction) {
        this.retryAction = retryAction;
    }
}
