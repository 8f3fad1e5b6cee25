/*
 * Checks DataManager's three tour lists (explore, wishlist and user), each read back through a
 * freshly reset singleton after being written. The tests cover that each list persists on its own
 * and that the wishlist refuses a second tour with the same identifier. They also cover that
 * moving a tour to the user list takes it off explore and the wishlist and keeps it from being
 * added to explore again.
 */
package io.belrenix.vatmuseum_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.belrenix.vatmuseum_android.Helpers.DataManager;
import io.belrenix.vatmuseum_android.Model.Tour;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class TourListsTest {
    private DataManager manager;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetDataManager();
        manager = DataManager.getSharedInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Tours carry only an identifier; the duplicate test below uses a separate Tour object with
     * the same identifier, so the lists match tours by more than object identity.
     */
    private static Tour tour(String identifier) {
        Tour tour = new Tour();
        tour.identifier = identifier;
        return tour;
    }

    /**
     * Drops the singleton and builds a new manager, which sees only what was written to storage.
     */
    private DataManager readBack() throws Exception {
        TestSupport.resetDataManager();
        return DataManager.getSharedInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void eachListIsSavedToItsOwnFileAndReadBack() throws Exception {
        manager.managedAddTourToExplore(tour("E"));
        // Explore is saved explicitly here, while the wishlist and user list calls below are read
        // back without a separate save.
        assertTrue(manager.saveExploreManagerData());
        assertTrue(manager.addTourToWishList(tour("W")));
        manager.moveTourToUser(tour("U"));

        DataManager next = readBack();
        assertEquals(Collections.singletonList("E"), next.EXPLORE_TOUR_MANAGER.allTourIds());
        assertEquals(Collections.singletonList("W"), next.WISHLIST_TOUR_MANAGER.allTourIds());
        assertEquals(Collections.singletonList("U"), next.USER_TOUR_MANAGER.allTourIds());
    }

    @Test
    public void wishlistAndUserListRules() throws Exception {
        Tour a = tour("A");
        assertTrue(manager.addTourToWishList(a));
        assertFalse(manager.addTourToWishList(tour("A")));
        assertTrue(manager.removeTourFromWishList(a));
        assertTrue(readBack().WISHLIST_TOUR_MANAGER.allTourIds().isEmpty());

        // readBack replaced the singleton, so the current manager is fetched again for the second
        // scenario.
        manager = DataManager.getSharedInstance(RuntimeEnvironment.getApplication());
        manager.managedAddTourToExplore(a);
        manager.addTourToWishList(a);
        manager.moveTourToUser(a);
        // Adding the tour back to explore after the move must leave explore empty.
        manager.managedAddTourToExplore(a);
        assertTrue("a user's tour stays out of explore", manager.EXPLORE_TOUR_MANAGER.allTourIds().isEmpty());
        DataManager next = readBack();
        assertTrue(next.EXPLORE_TOUR_MANAGER.allTourIds().isEmpty());
        assertTrue(next.WISHLIST_TOUR_MANAGER.allTourIds().isEmpty());
        assertEquals(Arrays.asList("A"), next.USER_TOUR_MANAGER.allTourIds());
    }
}
