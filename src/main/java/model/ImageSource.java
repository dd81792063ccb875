package model;

/**
 * Where a background image path points.
 */
public enum ImageSource {
    ASSETS, STORAGE
}
