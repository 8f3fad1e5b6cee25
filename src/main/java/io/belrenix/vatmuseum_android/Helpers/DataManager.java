/*
 * Keeps three ordered tour lists (explore, wishlist and user) in one shared instance. Each list is
 * loaded from its own serialized file in the app's private files directory when that instance is
 * first built. The wishlist and move methods change the lists in memory and then write the
 * affected lists back to disk with Java object serialization. A read that fails for any reason
 * gives an empty TourManager, so a missing file on first run starts that list empty.
 */
package io.belrenix.vatmuseum_android.Helpers;

import android.content.Context;
import android.util.Log;

import io.belrenix.vatmuseum_android.Model.Tour;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class DataManager
{
    /**
     * Built lazily by getSharedInstance and then kept for the life of the process.
     */
    private static DataManager sharedInstance = null;

    /**
     * Only used to find the files directory; it is the context passed on the first
     * getSharedInstance call.
     */
    private final Context context;
    private static final String LOG_TAG = DataManager.class.getSimpleName();

    public final TourManager EXPLORE_TOUR_MANAGER;
    public final TourManager WISHLIST_TOUR_MANAGER;
    public final TourManager USER_TOUR_MANAGER;


    // Data read-write keys
    private final String K_FILE_EXPLORE_DATA = "ExploreDataStore";
    private final String K_FILE_WISHLIST_DATA = "WishListDataStore";
    private final String K_FILE_USER_DATA = "UserDataStore";


    /**
     * The three reads run in this order, and each falls back to an empty manager, so construction
     * does not fail when the files are absent.
     */
    protected DataManager(Context context)
    {
        super();

        this.context = context;
        this.EXPLORE_TOUR_MANAGER = this.readExploreManagerData();
        this.WISHLIST_TOUR_MANAGER = this.readWishListManagerData();
        this.USER_TOUR_MANAGER = this.readUserManagerData();
    }

    /**
     * Synchronized so that concurrent first calls build only one instance; the context given on
     * any later call is ignored.
     */
    public static synchronized DataManager getSharedInstance (Context retrievedContext)
    {
        if (sharedInstance == null)
        {
            sharedInstance = new DataManager(retrievedContext);
        }

        return sharedInstance;
    }


    /**
     * Tours the user already owns are skipped. Nothing is written to disk here, so the explore
     * list keeps the addition only until saveExploreManagerData or moveTourToUser runs.
     */
    public void managedAddTourToExplore (Tour tour)
    {
        if (!this.USER_TOUR_MANAGER.containsTour(tour))
        {
            this.EXPLORE_TOUR_MANAGER.addTour(tour);
        }
    }

    /**
     * Returns false both when the tour is already listed and when saving fails; in the second case
     * the tour stays in the in-memory wishlist.
     */
    public boolean addTourToWishList (Tour tour)
    {
        if (!this.WISHLIST_TOUR_MANAGER.containsTour(tour))
        {
            this.WISHLIST_TOUR_MANAGER.addTour(tour);

            if (this.saveWishListManagerData())
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return false;
        }
    }

    /**
     * The result reflects only the save, so it is true even when the tour was not in the wishlist.
     */
    public boolean removeTourFromWishList (Tour tour)
    {
        this.WISHLIST_TOUR_MANAGER.removeTour(tour);
        return this.saveWishListManagerData();
    }

    /**
     * Removes the tour from explore and wishlist before adding it to the user list, then saves all
     * three lists; the save results are not returned.
     */
    public void moveTourToUser (Tour tour)
    {
        this.EXPLORE_TOUR_MANAGER.removeTour(tour);
        this.WISHLIST_TOUR_MANAGER.removeTour(tour);
        this.USER_TOUR_MANAGER.addTour(tour);

        this.saveExploreManagerData();
        this.saveWishListManagerData();
        this.saveUserManagerData();
    }


    //------------------------------------------------------------
    // Save and Read TourManagers
    //-------------------------------------------------------------

    public boolean saveExploreManagerData()
    {
        return this.saveManagerData(this.EXPLORE_TOUR_MANAGER, K_FILE_EXPLORE_DATA);
    }
    public boolean saveWishListManagerData ()
    {
        return this.saveManagerData(this.WISHLIST_TOUR_MANAGER, K_FILE_WISHLIST_DATA);
    }
    public boolean saveUserManagerData()
    {
        return this.saveManagerData(this.USER_TOUR_MANAGER, K_FILE_USER_DATA);
    }

    /**
     * The target is filesDir plus separator plus the key, e.g. K_FILE_USER_DATA gives
     * <filesDir>/UserDataStore. FileOutputStream replaces any existing content, and true is
     * returned only if the write and both closes succeed.
     */
    private boolean saveManagerData (TourManager manager, String managerFile)
    {
        File saveFile;
        FileOutputStream fOutStream;
        ObjectOutputStream oOutStream;

        try
        {
            saveFile = new File (context.getFilesDir()+File.separator+managerFile);
            fOutStream = new FileOutputStream(saveFile);
            // The file is closed on a failed write too
            try
            {
                oOutStream = new ObjectOutputStream(fOutStream);

                oOutStream.writeObject(manager);

                // Closing the object stream flushes its buffered serialized bytes before the
                // finally block closes the file stream.
                oOutStream.close();
            }
            finally
            {
                fOutStream.close();
            }

            return true;
        }
        catch (Exception e)
        {
            Log.e (LOG_TAG, "Failed to save Data to Manager file : "+managerFile+" --- Error : "+e);
            return false;
        }
    }

    private TourManager readExploreManagerData()
    {
        return this.readDataFromManagerFile(K_FILE_EXPLORE_DATA);
    }
    private TourManager readWishListManagerData ()
    {
        return this.readDataFromManagerFile(K_FILE_WISHLIST_DATA);
    }
    private TourManager readUserManagerData()
    {
        return this.readDataFromManagerFile(K_FILE_USER_DATA);
    }

    /**
     * Returns the deserialized manager. A missing file, an I/O error or an incompatible stored
     * class all fall through to the catch and give a new empty manager.
     */
    private TourManager readDataFromManagerFile (String managerFile)
    {
        TourManager manager;
        File file;
        FileInputStream fInStream;
        ObjectInputStream oInStream;

        try
        {
            file = new File (context.getFilesDir()+File.separator+managerFile);
            fInStream = new FileInputStream(file);
            // The file is closed on a failed read too
            try
            {
                oInStream = new ObjectInputStream(fInStream);

                // If the file holds some other type, the cast throws ClassCastException, which the
                // catch turns into an empty manager.
                manager = (TourManager) oInStream.readObject();

                oInStream.close();
            }
            finally
            {
                fInStream.close();
            }

            return manager;
        }
        catch (Exception e)
        {
            Log.e (LOG_TAG, "Failed to read Data from Manager file : "+managerFile+" --- Error : "+e);
            return new TourManager();
        }
    }
}
