/*
 * A list of images; getImagesOfType copies the entries of one type, in order, into a new list,
 * which is empty when none match.
 */
package model;

import java.util.ArrayList;

public class ImageList extends ArrayList<ImageItem> {

    public ImageList getImagesOfType(String type) {
        ImageList images = new ImageList();
        for (ImageItem image : this) {
            if (image.getType().equals(type)) {
                images.add(image);
            }
        }
        return images;
    }
}
