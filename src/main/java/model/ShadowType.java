/*
 * Kinds of shadow behind drawn text; TextSettings starts at NONE.
 */
package model;

public enum ShadowType {
    NONE, SHADOW, GLOW
}
