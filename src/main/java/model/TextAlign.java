/*
 * Horizontal alignment of text lines; TextSettings starts at CENTER.
 */
package model;

public enum TextAlign {
    LEFT, CENTER, RIGHT
}
