package io.belrenix.vatmuseum_android.Helpers;

/**
 * A width and a height, in dp where CustomGridView takes it.
 */
public class Size {
    public int width;
    public int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
