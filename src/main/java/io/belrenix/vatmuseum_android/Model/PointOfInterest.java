package io.belrenix.vatmuseum_android.Model;

import io.belrenix.vatmuseum_android.Helpers.Point;

import java.io.Serializable;

/**
 * Information about a specific point of interest which represents a discrete unit of tour information.
 */
public class PointOfInterest extends Track implements Serializable {
    public Point position;
    /**
     * Key Area uses for lookup and ordering. Assign it before addPOI.
     */
    public String identifier;
    public String pinLabel;
}
