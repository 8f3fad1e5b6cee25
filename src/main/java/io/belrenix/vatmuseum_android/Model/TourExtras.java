package io.belrenix.vatmuseum_android.Model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Extra tracks attached to a tour, under a common title.
 */
public class TourExtras implements Serializable {
    public String title;
    private final List<Track> trackList = new ArrayList<>();

    /**
     * Returns the live list, so caller edits change these extras.
     */
    public List<Track> getTrackList() {
        return trackList;
    }

    public void addTrack(Track track) {
        trackList.add(track);
    }
}
