package com.zomato.photofilters.geometry;

/** Replacement for the photo filter library's point: a knot of a tone curve, 0-255 on both axes. */
public class Point {
    public float x;
    public float y;

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
