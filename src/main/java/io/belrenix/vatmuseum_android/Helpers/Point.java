package io.belrenix.vatmuseum_android.Helpers;

import java.io.Serializable;

/**
 * A position on an area's map, as main.json gives it. Serializable, like the models that hold it.
 */
public class Point implements Serializable {
    public int x;
    public int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
