package io.belrenix.vatmuseum_android.Model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Data model that represents a parsed tour of a museum.
 * Holds the tour intro, the tour extras and the areas in the order they were added.
 */
public class ParsedTour implements Serializable {
    /**
     * Kept in the order addArea was called. getAreaList returns this live list.
     */
    private final List<Area> areaList = new ArrayList<Area>();
    /**
     * Null until setIntro or setExtras is called.
     */
    private TourIntro intro;
    private TourExtras extras;

    public String title;
    public String identifier;

    public TourIntro getIntro() {
        return intro;
    }

    public void setIntro(TourIntro intro) {
        this.intro = intro;
    }

    public TourExtras getExtras() {
        return extras;
    }

    public void setExtras(TourExtras extras) {
        this.extras = extras;
    }

    public List<Area> getAreaList() {
        return areaList;
    }

    public void addArea(Area area) {
        areaList.add(area);
    }

}
