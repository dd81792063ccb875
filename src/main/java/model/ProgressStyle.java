package model;

/**
 * A spinner, or a bar showing the percent done.
 */
public enum ProgressStyle {
    INDETERMINATE, HORIZONTAL
}
