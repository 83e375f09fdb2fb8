/*
 * Mutable pair of a color int and its selected flag.
 */
package com.welrerex.lightshot.models;

public class ColorItem {

    public int     color;
    public boolean selected;
}
