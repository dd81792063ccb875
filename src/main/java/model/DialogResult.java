package model;

/**
 * The button a dialog was closed with.
 */
public enum DialogResult {
    YES, NO, CANCEL, OK
}
