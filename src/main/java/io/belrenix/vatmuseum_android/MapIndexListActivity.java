/*
 * Builds a sectioned list of a tour's contents: an intro section, one section per area with a
 * thumbnail and map button, and an extras section when the tour has extras. onCreate parses the
 * package of the tour passed in the intent and titles the toolbar after the intro. It then decodes
 * every area thumbnail up front into areaThumbnails and hands the ParsedTour to the inner adapter.
 * The adapter maps section numbers to intro, area or extras and to the matching header view type.
 * Tapping a row opens TrackPlayerActivity for that track; tapping an area's map button opens
 * AreaMapActivity for that area.
 */
package io.belrenix.vatmuseum_android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.sectionedrecyclerview.SectionedRecyclerViewAdapter;

import io.belrenix.vatmuseum_android.Helpers.Constants;
import io.belrenix.vatmuseum_android.Helpers.PackageParser;
import io.belrenix.vatmuseum_android.Helpers.Utility;
import io.belrenix.vatmuseum_android.Model.Area;
import io.belrenix.vatmuseum_android.Model.ParsedTour;
import io.belrenix.vatmuseum_android.Model.PointOfInterest;
import io.belrenix.vatmuseum_android.Model.Tour;
import io.belrenix.vatmuseum_android.Model.Track;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the intro, area and extras tracks of a tour as a sectioned list.
 */
public class MapIndexListActivity extends AppCompatActivity {
    private static final String LOG_TAG = MapIndexListActivity.class.getSimpleName();
    /**
     * Intent extra key for the serialized Tour whose index is shown.
     */
    public static final String ARG_MILA_TOUR = "MILA_Tour";
    /**
     * Kept from the intent's tour so thumbnail paths and the track player can locate the tour's
     * package folder.
     */
    private String tourId;
    private final Context context = this;
    /**
     * Decoded thumbnails in area-list order: entry i belongs to area i, which the adapter shows in
     * section i + 1.
     */
    private final List<Bitmap> areaThumbnails = new ArrayList<>();
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tour_map_index_list);

        // Setup Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.timl_toolbar);
        setSupportActionBar(toolbar);

        // Determine the Tour for which the Map index is to be presented
        Tour tour = (Tour)getIntent().getSerializableExtra(ARG_MILA_TOUR);
        tourId = tour.identifier;

        // Parse information about Tour
        ParsedTour parsedTour = PackageParser.parsePackageForTour(this, tour);
        assert parsedTour != null;

        // Set Title Text to Tour Bar
        assert getSupportActionBar() != null;
        getSupportActionBar().setTitle(parsedTour.getIntro().title.toUpperCase());

        // Prepare Area Thumbnails Array here
        generateAreaThumbnails(parsedTour.getAreaList());

        // Setup RecyclerAdapter
        this.recyclerView = (RecyclerView) findViewById(R.id.tmil_recycler);
        // Attached after generateAreaThumbnails has run, because area header binding reads
        // areaThumbnails by index.
        this.recyclerView.setAdapter(new SectionedRecyclerAdapter(parsedTour));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.gc();
    }

    private void generateAreaThumbnails(List<Area> areaList)
    {
        // Each thumbnail path is the tour's package folder plus the area's relative thumbnail file
        // name.
        String basePath = Utility.getPackagePathForTour(context, tourId) + File.separator;

        for (Area area : areaList) {
            String thumbnailPath = basePath + area.thumbnail;

            // Read the image bounds first, then decode with a sample size fitting the header height
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, this call reads only the image size into
            // options.outHeight and allocates no pixels.
            BitmapFactory.decodeFile(thumbnailPath, options);
            float desiredHeight = getResources().getDimension(R.dimen.MILA_AreaHeaderImageHeight);
            options.inJustDecodeBounds = false;
            // Halves the decode only when the source is more than twice the header height. A 600
            // px source against 200 px gives 3, so sample size 2 and 300 px. A 400 px source gives
            // exactly 2, which is not above 2, so it decodes at full size.
            options.inSampleSize = options.outHeight / desiredHeight > 2 ? 2 : 1;

            Bitmap scaledBitmap = BitmapFactory.decodeFile(thumbnailPath, options);
            // Added even when decodeFile yields null, so indexes stay aligned with the area list.
            areaThumbnails.add(scaledBitmap);
        }
    }

    /**
     * INNER CLASS FOR ADAPTER
     */
    public class SectionedRecyclerAdapter extends SectionedRecyclerViewAdapter<RecyclerView.ViewHolder> {

        /**
         * Header view types returned by getHeaderViewType and switched on in onCreateViewHolder;
         * any other view type is inflated as a track row.
         */
        private static final int INTRO_HEADER_TYPE = 0;
        private static final int AREA_HEADER_TYPE = 1;
        private static final int EXTRA_HEADER_TYPE = 2;

        /**
         * Shared by every binding method and passed whole to AreaMapActivity from the map button.
         */
        private ParsedTour parsedTour;

        public SectionedRecyclerAdapter(ParsedTour pTour) {
            super();

            // Initialize the ParsedTour in this Adapter
            parsedTour = pTour;

        }


        @Override
        public int getSectionCount() {
            // One intro section plus one per area, plus one for extras when present. Three areas
            // with extras give 5 sections: 0 intro, 1 to 3 areas, 4 extras. Without extras there
            // are 4.
            int sectionCount = 1 + parsedTour.getAreaList().size();
            if (parsedTour.getExtras() != null) {
                sectionCount += 1;
            }

            return sectionCount;
        }

        @Override
        public int getItemCount(int sctn) {
            int itemCount;
            // The extras test is repeated in every method so that, with no extras, the last
            // section falls through to the area branch; a missing intro gives the intro section no
            // rows.
            if(sctn == 0) {
                // Intro
                itemCount = parsedTour.getIntro() != null ? parsedTour.getIntro().getTrackList().size() : 0;
            }
            else if (sctn == (getSectionCount() -1) && parsedTour.getExtras() != null) {
                // Extras Section
                itemCount = parsedTour.getExtras().getTrackList().size();
            }
            else {
                // Area Section
                Area area = parsedTour.getAreaList().get(sctn - 1);
                // An area's rows are its points of interest, counted by identifier and bound
                // through poiAtIndex in onBindViewHolder.
                itemCount = area.allPoiIdentifiers().size();
            }

            return itemCount;
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, final int section) {
            if(section == 0) {
                // Intro
                MapIndexIntroHeaderViewHolder miiHolder = (MapIndexIntroHeaderViewHolder)holder;
                miiHolder.title.setText(parsedTour.getIntro().title.toUpperCase());

            }
            else if (section == (getSectionCount() -1) && parsedTour.getExtras() != null) {
                // Extras Section
                MapIndexExtrasHeaderViewHolder meiHolder = (MapIndexExtrasHeaderViewHolder)holder;
                meiHolder.title.setText(parsedTour.getExtras().title.toUpperCase());

            }
            else {
                // Area Section
                final Area area = parsedTour.getAreaList().get(section - 1);
                MapIndexAreaHeaderViewHolder maiHolder = (MapIndexAreaHeaderViewHolder)holder;
                maiHolder.title.setText(area.areaTitle.toUpperCase());

                // section - 1 converts the section number to the area index, matching both
                // getAreaList and areaThumbnails.
                maiHolder.thumbnail.setImageBitmap(areaThumbnails.get(section - 1));
                // section is final so the listener passes the area index it was bound with; a
                // recycled holder gets a fresh listener on each bind.
                maiHolder.mapButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Context c = v.getContext();

                        Intent intent = new Intent(c, AreaMapActivity.class);
                        intent.putExtra(AreaMapActivity.ARG_AMP_PARSED_TOUR_OBJECT, parsedTour);
                        // AreaMapActivity receives the whole parsed tour plus the zero-based area
                        // index.
                        intent.putExtra(AreaMapActivity.ARG_AMP_SELECTED_AREA_INDEX, section - 1);
                        c.startActivity(intent);
                    }
                });
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int section, int relativePosition, int absolutePosition) {
            ListViewHolder lvh = (ListViewHolder)holder;

            // Final so the row's click listener can capture the track chosen by the branch below.
            final Track track;
            if(section == 0) {
                // Intro
                track = parsedTour.getIntro().getTrackList().get(relativePosition);

                lvh.title.setText(track.title.toUpperCase());
                // Intro and extras rows hide the point-of-interest badge; only area rows show it,
                // with the point's pin label.
                lvh.poiIndicator.setVisibility(View.INVISIBLE);
            }
            else if (section == (getSectionCount() -1) && parsedTour.getExtras() != null) {
                // Extras Section
                track = parsedTour.getExtras().getTrackList().get(relativePosition);
                lvh.title.setText(track.title.toUpperCase());
                lvh.poiIndicator.setVisibility(View.INVISIBLE);
            }
            else {
                // Area Section
                Area area = parsedTour.getAreaList().get(section - 1);
                PointOfInterest poi = area.poiAtIndex(relativePosition);
                // A PointOfInterest serves as the Track to play, so area rows open the player the
                // same way as intro and extras rows.
                track = poi;
                lvh.poiLabel.setText(poi.pinLabel);
                lvh.title.setText(poi.title.toUpperCase());
                lvh.poiIndicator.setVisibility(View.VISIBLE);
            }

            lvh.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context c = v.getContext();

                    Intent playNarrationIntent = new Intent(c, TrackPlayerActivity.class);
                    // The player gets the track and the tour id, from which it builds the image
                    // and audio paths inside the tour's package folder.
                    playNarrationIntent.putExtra(TrackPlayerActivity.ARG_TPA_TRACK_OBJECT, track);
                    playNarrationIntent.putExtra(TrackPlayerActivity.ARG_TPA_TOUR_ID, tourId);
                    c.startActivity(playNarrationIntent);
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Header types come from getHeaderViewType; any other type falls to the final branch
            // and becomes a track row.
            if (viewType == INTRO_HEADER_TYPE) {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.map_index_intro_header, parent, false);
                return new MapIndexIntroHeaderViewHolder(v);
            }
            else if (viewType == EXTRA_HEADER_TYPE) {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.map_index_extras_header, parent, false);
                return new MapIndexExtrasHeaderViewHolder(v);
            }
            else if (viewType == AREA_HEADER_TYPE) {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.map_index_area_header, parent, false);
                return new MapIndexAreaHeaderViewHolder(v);
            }
            else {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.map_index_list_cell, parent, false);
                return new ListViewHolder(v);
            }
        }

        @Override
        public int getHeaderViewType(int section) {

            // Must agree with onBindHeaderViewHolder, which casts the holder to the class that
            // onCreateViewHolder builds for this type.
            if(section == 0) {
                // Intro
                return INTRO_HEADER_TYPE;
            }
            else if (section == (getSectionCount() -1) && parsedTour.getExtras() != null) {
                // Extras Section
                return EXTRA_HEADER_TYPE;
            }
            else {
                // Area Section
                return AREA_HEADER_TYPE;
            }
        }

        public class MapIndexIntroHeaderViewHolder extends RecyclerView.ViewHolder {
            public final View view;
            public final ImageView thumbnail;
            public final TextView title;

            public MapIndexIntroHeaderViewHolder(View itemView) {
                super(itemView);
                this.view = itemView;

                this.title = (TextView)itemView.findViewById(R.id.miih_title);
                // Fonts are set once when the holder is created, not on each bind.
                this.title.setTypeface(Constants.VENTI_DEMIBOLD(itemView.getContext()));
                this.thumbnail = (ImageView) itemView.findViewById(R.id.miih_thumbnail);
            }
        }

        public class MapIndexExtrasHeaderViewHolder extends RecyclerView.ViewHolder {
            public final View view;
            public final TextView title;

            public MapIndexExtrasHeaderViewHolder(View itemView) {
                super(itemView);
                this.view = itemView;

                this.title = (TextView)itemView.findViewById(R.id.mieh_title);
                this.title.setTypeface(Constants.VENTI_DEMIBOLD(itemView.getContext()));
            }
        }

        public class MapIndexAreaHeaderViewHolder extends RecyclerView.ViewHolder {
            public final View view;
            public final ImageView thumbnail;
            public final Button mapButton;
            public final TextView title;

            public MapIndexAreaHeaderViewHolder(View itemView) {
                super(itemView);
                this.view = itemView;

                this.title = (TextView)itemView.findViewById(R.id.miah_title);
                this.title.setTypeface(Constants.VENTI_MEDIUM(itemView.getContext()));
                this.thumbnail = (ImageView) itemView.findViewById(R.id.miah_thumb_image);
                this.mapButton = (Button) itemView.findViewById(R.id.miah_map_button);
                this.mapButton.setTypeface(Constants.VENTI_MEDIUM(itemView.getContext()));
            }
        }

        public class ListViewHolder extends RecyclerView.ViewHolder {
            public final View view;
            public final TextView title;

            public final RelativeLayout poiIndicator;
            public final TextView poiLabel;
            public final TextView micIcon;

            public ListViewHolder(View itemView) {
                super(itemView);
                this.view = itemView;

                this.poiIndicator = (RelativeLayout) itemView.findViewById(R.id.mil_poi_indicator);
                this.title = (TextView)itemView.findViewById(R.id.mil_cell_title);
                this.title.setTypeface(Constants.VENTI_DEMIBOLD(itemView.getContext()));
                this.poiLabel = (TextView)itemView.findViewById(R.id.poi_text_label);
                this.poiLabel.setTypeface(Constants.VENTI_DEMIBOLD(itemView.getContext()));

                // This label draws its glyph from the icon font set here.
                this.micIcon = (TextView)itemView.findViewById(R.id.mil_mic_icon);
                this.micIcon.setTypeface(Constants.ICON_FONT(itemView.getContext()));
            }
        }

    }
}
