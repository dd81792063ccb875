/*
 * Backs a RecyclerView of tiles. Position 0 is a fixed picker tile, and position n shows images
 * entry n-1, loaded from the app's assets. The caller sets an accent colour for the picker icon
 * and one Listener, and maps a clicked position back to its image through getItem.
 */
package tabs;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import library.Library;
import model.ImageItem;
import model.ImageList;
import tools.Util;
import views.R;

/**
 * The grid of background images: tile 0 picks an image from the device, then one tile per
 * image.
 */
public class FontAdapter extends RecyclerView.Adapter<FontAdapter.Holder> {

    public interface Listener {
        void onItemClick(View view, int itemIndex);
    }

    private final Activity activity;
    private final ImageList images;
    /**
     * Tint of the picker icon; it is 0 until set and takes effect on the next bind.
     */
    private int accentColor;
    private Listener listener;

    public FontAdapter(Activity activity, Library library, ImageList images) {
        this.activity = activity;
        this.images = images;
    }

    /**
     * The image of tile index; tile 0 has none.
     */
    public ImageItem getItem(int index) {
        // Shifts by one for the picker tile: index 3 gives images.get(2).
        return index > 0 ? images.get(index - 1) : null;
    }

    public void setAccentColor(int accentColor) {
        this.accentColor = accentColor;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // One more than the number of images, so an empty list still shows the picker tile.
        return images.size() + 1;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView view = new ImageView(activity);
        // Tile height is a quarter of the parent width, so 1080 px wide gives 270 px tiles. Before
        // layout the width is 0, and 90 dp is used instead.
        int size = parent.getWidth() > 0 ? parent.getWidth() / 4 : Util.dpToPixels(activity, 90);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
        int padding = Util.dpToPixels(activity, 1);
        view.setPadding(padding, padding, padding, padding);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        ImageView view = (ImageView) holder.itemView;
        // Holders are recycled between both tile kinds, so each branch resets the scale type and
        // colour filter that the other branch sets.
        if (position == 0) {
            view.setScaleType(ImageView.ScaleType.CENTER);
            view.setImageResource(R.drawable.ic_image);
            view.setColorFilter(accentColor);
        } else {
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            view.setImageBitmap(Util.loadAssetBitmap(activity, getItem(position).getFilename()));
            view.clearColorFilter();
        }
        view.setOnClickListener(v -> {
            if (listener != null) {
                // getAdapterPosition gives the tile's current place rather than the bound one, and
                // can be RecyclerView.NO_POSITION (-1) while an update is pending.
                listener.onItemClick(v, holder.getAdapterPosition());
            }
        });
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(View view) {
            super(view);
        }
    }
}
