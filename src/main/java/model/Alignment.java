package model;

/**
 * Vertical placement of the text block: CENTER centres it, NONE puts its top at positionY.
 */
public enum Alignment {
    NONE, CENTER
}
