/*
 * Holds an ordered set of tours, using a map from identifier to Tour for lookup and a list of
 * identifiers for insertion order; both are updated together. It is Serializable, which lets
 * DataManager write a whole manager to a file in one object.
 */
package io.belrenix.vatmuseum_android.Helpers;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import io.belrenix.vatmuseum_android.Model.Tour;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TourManager implements Serializable
{
    private final Map<String, Tour> tourMap;
    private final List<String> tourIdList;


    public TourManager()
    {
        super();

        this.tourMap = new HashMap<>();
        this.tourIdList = new ArrayList<>();
    }

    /**
     * Adding an identifier that is already present replaces the map entry but appends a second
     * copy of the id to the list.
     */
    public void addTour (@NonNull Tour tour)
    {
        this.tourMap.put(tour.identifier, tour);

        this.tourIdList.add(tour.identifier);
    }

    @Nullable
    public Tour tourAtIndex (int index)
    {
        // The index must not be negative, because a negative value passes the size check and
        // list.get then throws.
        if (index < this.tourIdList.size() && this.tourMap.containsKey(this.tourIdList.get(index)))
        {
            return this.tourMap.get(this.tourIdList.get(index));
        }

        else
        {
            return null;
        }
    }

    @Nullable
    public Tour tourForIdentifier (@NonNull String identifier)
    {
        return this.tourMap.get(identifier);
    }

    public boolean containsTour (@NonNull String identifer)
    {
        return this.tourMap.containsKey(identifer);
    }
    public boolean containsTour (@NonNull Tour tour)
    {
        return this.containsTour(tour.identifier);
    }


    public void removeTour (String identifier)
    {
        this.tourMap.remove(identifier);
        // List.remove(Object) removes only the first matching id.
        this.tourIdList.remove(identifier);
    }

    public void removeTour (Tour tour)
    {
        this.removeTour(tour.identifier);
    }

    /**
     * Returns the internal list itself, so later adds and removes show through it.
     */
    public List<String> allTourIds ()
    {
        return this.tourIdList;
    }


    public void resetTours ()
    {
        this.tourMap.clear();
        this.tourIdList.clear();
    }
}
