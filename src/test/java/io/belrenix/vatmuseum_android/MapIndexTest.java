/*
 * Exercises the map index screen against the stub tour package copied into the app's files
 * directory. setUp unpacks the package and launches MapIndexListActivity for that tour. row
 * creates and binds any adapter position on demand, and text reads one label from it, so tests can
 * read every row without scrolling. The tests check the flattened list of section headers and
 * track rows. They also check that PackageParser keeps a level whose points were removed, and that
 * tapping a row or its map button starts the player or the area map with the right extras.
 */
package io.belrenix.vatmuseum_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import io.belrenix.vatmuseum_android.Helpers.PackageParser;
import io.belrenix.vatmuseum_android.Model.Area;
import io.belrenix.vatmuseum_android.Model.ParsedTour;
import io.belrenix.vatmuseum_android.Model.Tour;
import io.belrenix.vatmuseum_android.Model.Track;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapIndexTest {
    private MapIndexListActivity activity;
    private RecyclerView recycler;

    @Before
    public void setUp() throws Exception {
        // Unpacked before the activity is built, so the tour's files are present when the activity
        // is created.
        TestSupport.unpackStubPackage(RuntimeEnvironment.getApplication());
        Tour tour = new Tour();
        tour.identifier = TestSupport.TOUR_ID;
        activity = Robolectric.buildActivity(MapIndexListActivity.class,
                new Intent().putExtra(MapIndexListActivity.ARG_MILA_TOUR, tour)).setup().get();
        recycler = (RecyclerView) activity.findViewById(R.id.tmil_recycler);
    }

    /**
     * Makes a holder for the position's view type and binds it directly, so any row can be
     * inspected even if the RecyclerView never laid it out.
     */
    private View row(int position) {
        RecyclerView.Adapter adapter = recycler.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(recycler, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /**
     * Each row type holds only some of these label ids; a missing id gives an empty string, so
     * concatenating all of them picks out whichever label the row has.
     */
    private static String text(View row, int id) {
        TextView view = (TextView) row.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    @Test
    public void indexShowsEverySectionAndRowOfThePackage() {
        assertEquals("MUSEUM TOUR", activity.getSupportActionBar().getTitle());
        List<String> rows = new ArrayList<>();
        for (int position = 0; position < recycler.getAdapter().getItemCount(); position++) {
            View row = row(position);
            // Track rows read as "number title", for example "1 NORTHERN ITALY"; header rows fill
            // only one side, and trim drops the lone space.
            rows.add((text(row, R.id.miih_title) + text(row, R.id.miah_title) + text(row, R.id.mieh_title)
                    + text(row, R.id.poi_text_label) + " " + text(row, R.id.mil_cell_title)).trim());
        }
        assertEquals(Arrays.asList("MUSEUM TOUR", "WELCOME", "HOW TO USE THE GUIDE",
                "GALLERY OF MAPS", "1 NORTHERN ITALY", "2 SOUTHERN ITALY",
                "PICTURE GALLERY", "3 THE ALTARPIECE", "4 THE PORTRAIT",
                "EXTRAS", "THE BUILDING", "FAREWELL"), rows);
        // Position 6 is the PICTURE GALLERY area header, whose thumbnail must have been loaded
        // from the package.
        assertNotNull(((ImageView) row(6).findViewById(R.id.miah_thumb_image)).getDrawable());
    }

    @Test
    public void levelWithoutPointsIsKeptWithoutThem() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File plan = new File(context.getFilesDir(), TestSupport.TOUR_ID + "/main.json");
        JSONObject planObject = new JSONObject(new String(Files.readAllBytes(plan.toPath())));
        // Deletes the pois array of the second level and writes the plan back, so the parser reads
        // the altered file.
        planObject.getJSONArray("levels").getJSONObject(1).remove("pois");
        Files.write(plan.toPath(), planObject.toString().getBytes());
        Tour tour = new Tour();
        tour.identifier = TestSupport.TOUR_ID;

        // Parses straight from disk without any activity, so only the package files affect the
        // result.
        List<Area> areas = PackageParser.parsePackageForTour(context, tour).getAreaList();
        assertEquals(2, areas.size());
        assertEquals("Picture Gallery", areas.get(1).areaTitle);
        // The level stays as an area with no points instead of being dropped, which is why the
        // count is still 2.
        assertEquals(0, areas.get(1).allPoiIdentifiers().size());
    }

    @Test
    public void rowOpensItsTrackAndMapButtonOpensItsArea() {
        // Row 7 is track 3, "THE ALTARPIECE", which sits under the Picture Gallery header.
        row(7).performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(TrackPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("The Altarpiece", ((Track) player.getSerializableExtra(TrackPlayerActivity.ARG_TPA_TRACK_OBJECT)).title);
        assertEquals(TestSupport.TOUR_ID, player.getStringExtra(TrackPlayerActivity.ARG_TPA_TOUR_ID));

        row(6).findViewById(R.id.miah_map_button).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(AreaMapActivity.class.getName(), map.getComponent().getClassName());
        // The map button on row 6 belongs to the second area, so index 1 is selected.
        assertEquals(1, map.getIntExtra(AreaMapActivity.ARG_AMP_SELECTED_AREA_INDEX, -1));
        // The parsed tour travels as a serializable extra, and its second area matches the header
        // that was clicked.
        ParsedTour parsedTour = (ParsedTour) map.getSerializableExtra(AreaMapActivity.ARG_AMP_PARSED_TOUR_OBJECT);
        assertEquals("Picture Gallery", parsedTour.getAreaList().get(1).areaTitle);
    }
}
