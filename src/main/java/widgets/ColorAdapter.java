/*
 * Feeds a RecyclerView with one code-built TextView per font name, each set in the typeface
 * FontManager loads for that name. The selected name, kept as a string and compared with equals,
 * decides which row gets the accent colour. A click selects the row, rebinds the whole list,
 * scrolls to it and only then calls the listener. The colour setters change no rows themselves;
 * they apply at the next bind.
 */
package widgets;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import library.Library;
import tools.FontManager;
import tools.Util;

/**
 * The list of font names, each shown in its own font; the selected one is drawn in the accent
 * colour. A null list shows nothing.
 */
public class ColorAdapter extends RecyclerView.Adapter<ColorAdapter.Holder> {

    public interface Listener {
        void onItemSelected(View view, String font);
    }

    private final RecyclerView recyclerView;
    private final Activity activity;
    private final Library library;
    private final List<String> fonts;
    private final FontManager fontManager = new FontManager();
    private int textColor = Color.BLACK;
    private int accentColor = Color.BLUE;
    /**
     * May be null or a name not in the list; then no row is highlighted.
     */
    private String selected;
    private Listener listener;

    public ColorAdapter(RecyclerView recyclerView, Activity activity, Library library, List<String> fonts) {
        this.recyclerView = recyclerView;
        this.activity = activity;
        this.library = library;
        this.fonts = fonts;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setAccentColor(int accentColor) {
        this.accentColor = accentColor;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Marks the font and scrolls it into view.
     */
    public void setSelected(String font) {
        selected = font;
        // Rebinding every row takes the accent off the previous selection.
        notifyDataSetChanged();
        // The contains check guards against a null list and the -1 that indexOf would give.
        if (fonts != null && fonts.contains(font)) {
            recyclerView.scrollToPosition(fonts.indexOf(font));
        }
    }

    @Override
    public int getItemCount() {
        return fonts != null ? fonts.size() : 0;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(activity);
        int padding = Util.dpToPixels(activity, 12);
        // 12 dp on three sides, 24 dp on the left.
        view.setPadding(padding * 2, padding, padding, padding);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        String font = fonts.get(position);
        TextView view = (TextView) holder.itemView;
        view.setText(font);
        view.setTypeface(fontManager.getTypeface(activity, library, font).getTypeface());
        // Calling equals on the row's name also copes with a null selection.
        view.setTextColor(font.equals(selected) ? accentColor : textColor);
        // The handler captures the font name, not the position, and calls the listener after
        // setSelected, so the listener sees the list already updated.
        view.setOnClickListener(v -> {
            setSelected(font);
            if (listener != null) {
                listener.onItemSelected(v, font);
            }
        });
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(View view) {
            super(view);
        }
    }
}
