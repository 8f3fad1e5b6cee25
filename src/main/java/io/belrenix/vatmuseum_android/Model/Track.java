package io.belrenix.vatmuseum_android.Model;

import java.io.Serializable;

/**
 * Default content unit: a title, description, image and audio file.
 * Extended by POI objects in the overall tour data model.
 */
public class Track implements Serializable {
    /**
     * PointOfInterest inherits these fields, so changes here reach every POI.
     */
    public String title;
    public String desc;
    public String image;
    public String audioFile;
}
