package rils.apps.touchportal;

import android.graphics.Point;

/**
 * A mutable holder pairing a grid Point with an image name, keeping both references as passed.
 */
public class StringIntPair {
    public Point gridLocation;
    public String imageName;

    public StringIntPair(Point gridLocation, String imageName) {
        this.gridLocation = gridLocation;
        this.imageName = imageName;
    }
}
