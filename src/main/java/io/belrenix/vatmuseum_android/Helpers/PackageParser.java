/*
 * Builds the tour model from JSON. createVaticanTourUsingObject turns a catalogue object into a
 * Tour carrying its guide languages. parsePackageForTour reads main.json from the tour's unpacked
 * folder and builds a ParsedTour with an intro, extras and areas (levels), each area holding
 * points of interest. Each builder catches its own exceptions, logs them and returns null, and
 * callers skip null children: a malformed track, POI or level drops only that item. A missing
 * title, intro, extra or levels key fails the whole package. Identifiers are chained, so an area
 * id is the tour id plus "_" plus pos, and a POI id is the area id plus "_" plus num.
 */
package io.belrenix.vatmuseum_android.Helpers;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Log;

import io.belrenix.vatmuseum_android.Model.Area;
import io.belrenix.vatmuseum_android.Model.GuideLanguage;
import io.belrenix.vatmuseum_android.Model.ParsedTour;
import io.belrenix.vatmuseum_android.Model.PointOfInterest;
import io.belrenix.vatmuseum_android.Model.Tour;
import io.belrenix.vatmuseum_android.Model.TourExtras;
import io.belrenix.vatmuseum_android.Model.TourIntro;
import io.belrenix.vatmuseum_android.Model.Track;
import io.belrenix.vatmuseum_android.Model.TransitionPoint;

import java.io.File;
import java.io.FileInputStream;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class PackageParser
{
    private final static String LOG_TAG = PackageParser.class.getSimpleName();

    /**
     * Name of the plan file inside each tour's package folder under the files directory.
     */
    private final static String PKG_JSON = "main.json";


    //------------------------------------------------------------------
    // JSON PLAN PARSING TAGS
    //------------------------------------------------------------------

    // Global tour tags
    private static final String T_TITLE = "name";
    private static final String T_VERSION = "version";
    private static final String T_LANG_DATA = "data";
    private static final String T_ID = "uid";

    // Global guide tags
    private static final String GL_NAME = "display_name";
    /**
     * Keys inside each per-language object found under "data"; the language id itself is the
     * object's key, not a field.
     */
    private static final String GL_P_URL = "public";
    private static final String GL_L_URL = "local";
    private static final String GL_DESC = "description";

    // Plan
    private static final String PKG_TITLE = "title";
    private static final String PKG_LEVELS = "levels";
    private static final String PKG_INTRO = "intro";
    private static final String PKG_EXTRA = "extra";

    // Level or listing
    private static final String A_TITLE = "name";
    /**
     * Used only to build the area identifier, never stored on its own.
     */
    private static final String A_POS = "pos";
    private static final String A_ENTRANCE = "entrance";
    private static final String A_EXIT = "exit";
    private static final String A_MAP = "map";
    private static final String A_THUMB = "preview";
    private static final String A_LOCATIONS = "pois";

    // POI
    private static final String P_TITLE = "name";
    private static final String P_DESC = "description";
    private static final String P_IMAGE = "image";
    private static final String P_AUDIO = "audio";
    private static final String P_LBL = "num";
    private static final String P_XPOS = "x";
    private static final String P_YPOS = "y";

    // Transition Points
    private static final String TP_ICO_IMG = "image";
    private static final String TP_CLKABLE = "clickable";
    private static final String TP_XPOS = "x";
    private static final String TP_YPOS = "y";

    // Tour Intro and extras
    private static final String IE_TITLE = "name";
    private static final String IE_TRACKS = "tracks";

    // Track
    private static final String TR_TITLE = "name";
    private static final String TR_DESC = "description";
    private static final String TR_IMAGE = "image";
    private static final String TR_AUDIO = "audio";




    //------------------------------------------------------------------
    // TOUR PACKAGE PARSING RELATED METHODS
    //------------------------------------------------------------------
    @Nullable
    public static Tour createVaticanTourUsingObject(JSONObject jsonObject)
    {
        GuideLanguage language;
        Tour tour;
        JSONObject languagesObj;
        Iterator<String> iterator;
        String languageId;

        try {
            tour = new Tour();

            // Identifier, title and version are fixed here; the only thing read from the JSON is
            // the "data" object.
            tour.identifier = "AUDIO00002";
            tour.title = "VATICAN MUSEUM";
            tour.version = "1";

            // Throws if "data" is absent, and the catch then makes the whole method return null.
            languagesObj = jsonObject.getJSONObject(T_LANG_DATA);

            iterator = languagesObj.keys();

            // Add languages
            while (iterator.hasNext())
            {
                // For example, data {"en": {...}, "it": {...}} gives languages with ids "en" and
                // "it". A language missing any of its four keys is skipped rather than failing the
                // tour.
                languageId = iterator.next();

                language = createGuideLanguage(languagesObj.getJSONObject(languageId), languageId);

                if (language != null)
                {
                    tour.addGuideLanguage(language);
                }
            }

            return tour;
        }
        catch (Exception e)
        {
            Log.e (LOG_TAG, "Error creating Tour : "+e);

            return null;
        }
    }


    /**
     * Builds one level. The name, map, preview and pos keys are all required, and if any is
     * missing the whole area is dropped and null is returned.
     */
    @Nullable
    public static Area createAreaForTourUsingObject (Tour tour, JSONObject jsonObject)
    {
        Area area;
        JSONArray poisArr;
        PointOfInterest poi;

        try
        {
            area = new Area();


            // For example, tour "AUDIO00002" with pos "1" gives "AUDIO00002_1". This is set first
            // because POI identifiers below are built from it.
            area.identifier = String.format("%s_%s", tour.identifier, jsonObject.getString(A_POS));

            area.areaTitle = jsonObject.getString(A_TITLE);
            area.mapImage = jsonObject.getString(A_MAP);
            area.thumbnail = jsonObject.getString(A_THUMB);



            // An absent or JSON-null entrance or exit is stored as null. One that is present but
            // malformed also ends up null, because createTransitionPoint returns null on error.
            area.setEntrance(jsonObject.isNull(A_ENTRANCE) ? null : createTransitionPoint(jsonObject.getJSONObject(A_ENTRANCE)));
            area.setExit(jsonObject.isNull(A_EXIT) ? null : createTransitionPoint(jsonObject.getJSONObject(A_EXIT)));


            // Add POIs; a level without them is kept with none
            poisArr = jsonObject.optJSONArray(A_LOCATIONS);
            // optJSONArray gives null when the key is missing or is not an array, so the loop
            // condition checks it before reading the length.
            for (int index = 0; poisArr != null && index < poisArr.length(); index++)
            {
                poi = createPOIForAreaUsingObject(area, poisArr.getJSONObject(index));
                if (poi != null)
                {
                    area.addPOI(poi);
                }
            }


            return area;
        }
        catch (Exception exception)
        {
            Log.d (LOG_TAG, "Failed to create Area");

            return null;
        }
    }



    /**
     * Reads <filesDir>/<tour identifier>/main.json, e.g. <filesDir>/AUDIO00002/main.json, and
     * builds the parsed tour. It returns null if the file cannot be read, the text is not JSON, or
     * title, intro, extra or levels is missing.
     */
    @Nullable
    public static ParsedTour parsePackageForTour (Context context, Tour tour)
    {
        File packageDir;
        FileInputStream fInStream;
        byte[] bytes;
        JSONObject planObject;
        Area area;
        TourIntro intro;
        TourExtras extras;
        ParsedTour parsedTour;
        JSONArray areaArray;

        try
        {
            packageDir = new File (context.getFilesDir()+ File.separator+tour.identifier);

            fInStream = new FileInputStream(packageDir.getAbsolutePath()+File.separator+PKG_JSON);
            bytes = new byte[fInStream.available()];

            fInStream.read(bytes);
            fInStream.close();

            planObject = new JSONObject(new String(bytes));



            String tourTitle = planObject.getString(PKG_TITLE);
            parsedTour = new ParsedTour();

            // The identifier is copied from the catalogue tour, not read from main.json; only the
            // title comes from the plan.
            parsedTour.identifier = tour.identifier;
            parsedTour.title = tourTitle;



            // create Tour Intro
            intro = createIntroWithTitleUsingObject(tourTitle, planObject.getJSONObject(PKG_INTRO));
            // A null intro, such as one whose tracks array is missing, leaves the parsed tour
            // without an intro instead of failing the parse.
            if (intro != null)
            {
                parsedTour.setIntro(intro);
            }


            // create Tour Extras
            extras = createExtrasUsingObject (planObject.getJSONObject(PKG_EXTRA));
            if (extras != null)
            {
                parsedTour.setExtras(extras);
            }

            // create Areas
            areaArray = planObject.getJSONArray(PKG_LEVELS);
            // Levels are added in array order, but failed ones are skipped, so an area's position
            // in the ParsedTour can differ from its index in the JSON.
            for (int index = 0; index < areaArray.length(); index++)
            {
                area = createAreaForTourUsingObject (tour, areaArray.getJSONObject(index));

                if (area != null)
                {
                    parsedTour.addArea(area);
                }
            }

            return parsedTour;
        }
        catch (Exception e)
        {
            Log.e (LOG_TAG, "Failed to Parse Package");
            return null;
        }
    }


    /**
     * The intro takes the plan's title and a fixed image name. Only the tracks come from the
     * object, and if the tracks array is missing the method returns null.
     */
    private static TourIntro createIntroWithTitleUsingObject (String title, JSONObject demoObject)
    {
        TourIntro intro;
        JSONObject trackObj;
        JSONArray trackArray;
        Track track;

        try
        {
            intro = new TourIntro();

            intro.title = title;
            intro.image = "vatican_museum";


            trackArray = demoObject.getJSONArray(IE_TRACKS);

            for (int index = 0; index < trackArray.length(); index++)
            {
                trackObj = trackArray.getJSONObject(index);
                track = createTrackUsingObject(trackObj);

                if (track != null)
                {
                    intro.addTrack(track);
                }
            }

            return intro;
        }
        catch (Exception e)
        {
            Log.e (LOG_TAG, "Failed to create Tour Intro");
            return null;
        }
    }

    /**
     * The title comes from the extra object's "name"; a missing name or tracks array gives null.
     */
    private static TourExtras createExtrasUsingObject (JSONObject extraObj)
    {
        TourExtras extras;
        JSONArray extrasArray;
        JSONObject trackObject;
        Track track;

        try
        {
            extras = new TourExtras();
            extras.title = extraObj.getString(IE_TITLE);


            extrasArray = extraObj.getJSONArray(IE_TRACKS);

            for (int index = 0; index < extrasArray.length(); index++)
            {
                trackObject = extrasArray.getJSONObject(index);

                track = createTrackUsingObject(trackObject);

                if (track != null)
                {
                    extras.addTrack(track);
                }
            }

            return extras;
        }
        catch (Exception e)
        {
            Log.e (LOG_TAG, "Failed to create Tour Intro");
            return null;
        }
    }

    /**
     * Name, description, image and audio are all required; if any is missing the method returns
     * null and the caller skips that track.
     */
    private static Track createTrackUsingObject (JSONObject jsonObject)
    {
        Track track;

        try
        {
            track = new Track();

            track.title = jsonObject.getString(TR_TITLE);
            track.desc = jsonObject.getString(TR_DESC);
            track.image = jsonObject.getString(TR_IMAGE);
            track.audioFile = jsonObject.getString(TR_AUDIO);

            return track;
        }
        catch (Exception exception)
        {
            Log.e (LOG_TAG, "Failed to create Track");

            return null;
        }
    }


    /**
     * All four keys are required, and any missing one gives null, which makes
     * createVaticanTourUsingObject skip the language.
     */
    @Nullable
    private static GuideLanguage createGuideLanguage (JSONObject obj, String identifier)
    {
        GuideLanguage gLang;

        try
        {
            gLang = new GuideLanguage();

            gLang.identifier = identifier;
            gLang.display_name = obj.getString(GL_NAME);
            gLang.localURL = obj.getString(GL_L_URL);
            gLang.publicURL = obj.getString(GL_P_URL);
            gLang.desc = obj.getString(GL_DESC);

            return gLang;
        }
        catch (Exception e)
        {
            Log.e (LOG_TAG, "Error creating Guide Language : "+e);

            return null;
        }
    }

    /**
     * Reads x and y as ints, the icon image and the clickable flag; any missing or mistyped key
     * gives null.
     */
    @Nullable
    private static TransitionPoint createTransitionPoint (JSONObject obj)
    {
        TransitionPoint transitionPoint;

        try
        {
            transitionPoint = new TransitionPoint();

            transitionPoint.position = new Point (obj.getInt(TP_XPOS), obj.getInt(TP_YPOS));
            transitionPoint.iconImage = obj.getString(TP_ICO_IMG);
            transitionPoint.isClickable = obj.getBoolean(TP_CLKABLE);

            return transitionPoint;
        }
        catch (Exception e)
        {
            Log.e (LOG_TAG, "Error creating Traqnsition Point : "+e);

            return null;
        }
    }

    /**
     * Every field is required. The pin label also forms the identifier: area "AUDIO00002_1" with
     * num "3" gives "AUDIO00002_1_3", so two POIs with the same num in one area share an id.
     */
    @Nullable
    private static PointOfInterest createPOIForAreaUsingObject (Area area, JSONObject pointObject)
    {
        PointOfInterest pointOfInterest;

        try
        {
            pointOfInterest = new PointOfInterest();

            pointOfInterest.title = pointObject.getString(P_TITLE);
            pointOfInterest.desc = pointObject.getString(P_DESC);
            pointOfInterest.image = pointObject.getString(P_IMAGE);
            pointOfInterest.audioFile = pointObject.getString(P_AUDIO);
            pointOfInterest.pinLabel = pointObject.getString(P_LBL);

            pointOfInterest.position = new Point(pointObject.getInt(P_XPOS), pointObject.getInt(P_YPOS));

            pointOfInterest.identifier = area.identifier+"_"+pointOfInterest.pinLabel;

            return pointOfInterest;
        }
        catch (Exception exception)
        {
            Log.d (LOG_TAG, "Failed to create POI");

            return null;
        }
    }
}
