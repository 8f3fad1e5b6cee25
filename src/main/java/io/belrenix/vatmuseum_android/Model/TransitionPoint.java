package io.belrenix.vatmuseum_android.Model;

import io.belrenix.vatmuseum_android.Helpers.Point;

import java.io.Serializable;

/**
 * Data model that represents an entrance or exit of an area. Includes position, icon image and
 * whether it can be clicked.
 */
public class TransitionPoint implements Serializable {
    public Point position;
    public String iconImage;
    /**
     * False unless set. Position stays null until assigned.
     */
    public boolean isClickable;
}
