package io.belrenix.vatmuseum_android.Model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data model that represents a single distinct area of a museum.
 * Includes handles for all point of interest data in this area.
 *
 * The list of POI identifiers is maintained separately to keep the POIs in insertion order.
 */
public class Area implements Serializable {
    /**
     * Keyed by POI identifier. A duplicate identifier replaces the earlier POI here, while the
     * list below keeps both entries.
     */
    private final Map<String, PointOfInterest> poiMap = new HashMap<String, PointOfInterest>();
    private final List<String> poiIdList = new ArrayList<String>();
    private TransitionPoint entrance;
    private TransitionPoint exit;

    public String mapImage;

    public String identifier;

    public String thumbnail;
    public String areaTitle;

    /**
     * Adds a POI to this area
     * @param poi Incoming POI to add
     */
    public void addPOI(PointOfInterest poi) {
        poiMap.put(poi.identifier, poi);
        poiIdList.add(poi.identifier);
    }

    /**
     * Throws IndexOutOfBoundsException outside 0..size-1. After a duplicate add, both indices
     * return the later POI.
     */
    public PointOfInterest poiAtIndex(int index) {
        return poiMap.get(poiIdList.get(index));
    }

    public PointOfInterest poiForIdentifier(String identifier) {
        return poiMap.get(identifier);
    }

    /**
     * Returns the live list. Edits by callers change what poiAtIndex resolves.
     */
    public List<String> allPoiIdentifiers() {
        return poiIdList;
    }

    public TransitionPoint getEntrance() {
        return entrance;
    }

    public void setEntrance(TransitionPoint entrance) {
        this.entrance = entrance;
    }

    public TransitionPoint getExit() {
        return exit;
    }

    public void setExit(TransitionPoint exit) {
        this.exit = exit;
    }
}
