/*
 * Unit passed to some TextSettings setters, which keep the number as given.
 */
package model;

public enum UnitType {
    PERCENT
}
