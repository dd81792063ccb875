package tabs;

import android.view.View;

/**
 * One page of the editor's tabs: its view and its tab icon.
 */
public class TabPage {
    private final View view;
    private int icon;

    public TabPage(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }
}
