package io.belrenix.vatmuseum_android.Model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Introductory tracks of a tour, with a title and an image.
 */
public class TourIntro implements Serializable {
    private final List<Track> trackList = new ArrayList<>();
    public String title;
    public String image;

    /**
     * Live list in addTrack order. Caller edits alter this intro directly.
     */
    public List<Track> getTrackList() {
        return trackList;
    }

    public void addTrack(Track track) {
        trackList.add(track);
    }
}
