/*
 * Shows one area of a parsed tour as a zoomable map image, with pin buttons for points of interest
 * and icon buttons for transition points, and moves between areas by index. onCreate reads the
 * tour and start index from the intent, setupUI builds a ZoomView holding one RelativeLayout
 * container plus a hidden popover, and setCurrentArea runs updateUI to rebuild the map, pins and
 * transition buttons whenever the area object changes. Tapping a pin fills the popover, and
 * updatePOIPopover places it above or below the pin and zooms toward it. Every map position is
 * multiplied by the shared scaleFactor, so pins, buttons and popover all live in the container's
 * own coordinates.
 */
package io.belrenix.vatmuseum_android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import io.belrenix.vatmuseum_android.CustomClasses.ZoomView;
import io.belrenix.vatmuseum_android.Helpers.Constants;
import io.belrenix.vatmuseum_android.Helpers.Utility;
import io.belrenix.vatmuseum_android.Model.Area;
import io.belrenix.vatmuseum_android.Model.ParsedTour;
import io.belrenix.vatmuseum_android.Model.PointOfInterest;
import io.belrenix.vatmuseum_android.Model.TransitionPoint;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the click listener of every POI pin through onClick, and receives zoom and scroll
 * callbacks from the ZoomView it creates.
 */
public class AreaMapActivity extends AppCompatActivity implements View.OnClickListener, ZoomView.ZoomViewListener {
    private final static String LOG_TAG = AreaMapActivity.class.getSimpleName();

    /**
     * Callers must put a Serializable ParsedTour under this key; the area index key is optional
     * and defaults to 0.
     */
    public final static String ARG_AMP_PARSED_TOUR_OBJECT = "AMP_ParsedTour";
    public final static String ARG_AMP_SELECTED_AREA_INDEX = "AMP_SelectedAreaIndex";


    private final Context context = this;
    private FrameLayout mainContainer;
    private ViewFlipper areaFlipper;
    private ZoomView zoomView;
    private RelativeLayout zoomContainer;
    private LinearLayout poiPopover;
    private TextView panelTitleTV;
    private ImageView panelThumbnailIV;

    private ParsedTour mParsedTour;
    /**
     * Position in the tour's area list; the entrance and exit handlers move it by one and clamp it
     * to the list's ends.
     */
    private int selectedAreaIndex;
    private Area currentArea;
    private ImageView mapIV;

    private int screenWidth, screenHeight;
    private float screenDensity;
    /**
     * Equals the screen width divided by a quarter of the map bitmap's pixel width, so a model
     * position whose x equals a quarter of the bitmap width lands on the map's right edge.
     */
    private float scaleFactor;

    /**
     * Pins and transition buttons currently in zoomContainer; each rebuild removes them from their
     * parent and clears the list so buttons never pile up across areas.
     */
    private final List<View> poiList = new ArrayList<>();
    private final List<View> tpList = new ArrayList<>();

    /**
     * Set by onClick; updatePOIPopover reads the button's layout params and the popover's open
     * action sends the POI to the track player.
     */
    private PointOfInterest selectedPOI;
    private View selectedPOIButton;

    private Handler handler;


    /**
     * setupUI must run before setCurrentArea, because updateUI needs the screen size,
     * zoomContainer and poiPopover that setupUI creates.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_area_map);

        // Unboxing arguments
        mParsedTour = (ParsedTour) getIntent().getSerializableExtra(ARG_AMP_PARSED_TOUR_OBJECT);
        this.selectedAreaIndex = getIntent().getIntExtra(ARG_AMP_SELECTED_AREA_INDEX, 0);

        Toolbar toolbar = (Toolbar) findViewById(R.id.AMA_Toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        handler = new Handler();

        setupUI();

        // The index must be valid for the tour's area list, since get is called on it without a
        // range check.
        Area area = mParsedTour.getAreaList().get(selectedAreaIndex);
        setCurrentArea(area);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.gc();
    }

    /**
     * Compares by reference, so picking the same Area object again, as happens when a transition
     * handler clamps at either end of the list, skips the title change and the rebuild.
     */
    private void setCurrentArea(Area area) {
        if (currentArea != area) {
            this.currentArea = area;

            assert getSupportActionBar() != null;
            getSupportActionBar().setTitle(area.areaTitle.toUpperCase());
            updateUI();
        }
    }

    /**
     * Screen size is in pixels and density converts dp sizes to pixels; both must be set before
     * addPOIPopover, which sizes the popover from density.
     */
    private void setupUI() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        this.screenWidth = size.x;
        this.screenHeight = size.y;
        this.screenDensity = getResources().getDisplayMetrics().density;

        areaFlipper = (ViewFlipper) findViewById(R.id.AMA_AreaFlipper);

        // UI
        mainContainer = (FrameLayout) findViewById(R.id.AMA_MainContainer);
        zoomView = new ZoomView(context);
        zoomView.setListner(this);
        // Maximum zoom is 3 times the content size passed in updateUI.
        zoomView.setMaxZoom(3f);

        zoomContainer = new RelativeLayout(context);
        zoomContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // A touch on the container outside any pin hides an open popover; returning true consumes
        // the touch.
        zoomContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (poiPopover.getVisibility() == View.VISIBLE) {
                    poiPopover.setVisibility(View.GONE);
                }
                return true;
            }
        });
        // zoomContainer is the ZoomView's only child; its size is set later from the map size in
        // updateUI.
        zoomView.addView(zoomContainer);
        mainContainer.addView(zoomView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        addPOIPopover();
    }


    /**
     * Loads the area's map from the tour's package folder, fits it to the screen width, and
     * recreates all pins and transition buttons on top of it.
     */
    private void updateUI() {
        String packagePath = Utility.getPackagePathForTour(context, mParsedTour.identifier);
        String mapImagePath = packagePath + File.separator + currentArea.mapImage;

        // Map background image, scale it to screen
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode only reads the bitmap's size and allocates no pixels.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(mapImagePath, options);
        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;
        Log.i(LOG_TAG, "Map Size - Original -- Width : " + imageWidth + " -- Height : " + imageHeight);

        // Initial Scale will be such that it will be visible all on screen
        imageWidth /= 4;
        imageHeight /= 4;

        scaleFactor = (float) screenWidth / (float) imageWidth;
        // mapWidth comes out as the screen width, give or take integer truncation, and mapHeight
        // keeps the image's aspect ratio.
        int mapWidth = (int) (imageWidth * scaleFactor);
        int mapHeight = (int) (imageHeight * scaleFactor);

        // Remove the previously displayed map
        if (mapIV != null) {
            // Only one map view may sit in the container, so the previous area's map is removed
            // before the new one is added.
            zoomContainer.removeView(mapIV);
        }

        options.inJustDecodeBounds = false;
        // outWidth still holds the size from the bounds-only decode. With a width of 4000 the
        // ratio 4000 / 1000 is 4, so the bitmap is decoded at half size, 2000 pixels wide, and
        // FIT_XY stretches it to mapWidth.
        options.inSampleSize = (options.outWidth / imageWidth > 2) ? 2 : 1;

        Bitmap mapImage = BitmapFactory.decodeFile(mapImagePath, options);
        mapIV = new ImageView(context);
        mapIV.setScaleType(ImageView.ScaleType.FIT_XY);
        mapIV.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        mapIV.setImageBitmap(mapImage);

        RelativeLayout.LayoutParams mapParams = new RelativeLayout.LayoutParams(mapWidth, mapHeight);
        mapParams.leftMargin = 0;
        mapParams.topMargin = 0;
        zoomContainer.addView(mapIV, mapParams);

        // The container is sized to the map, and the same size is passed to the ZoomView as its
        // content size, so the pins placed by scaleFactor fall inside it.
        FrameLayout.LayoutParams zcParams = new FrameLayout.LayoutParams(mapWidth, mapHeight);
        zoomContainer.setLayoutParams(zcParams);

        // Pins and transition buttons are added after the popover was, so the following
        // bringToFront call is needed to keep the popover drawn above them.
        zoomView.setContentSize(mapWidth, mapHeight);

        // Add POI
        addPOIs();

        // Add Transition Points
        addTransitionPoints();

        // Bring Popover and its child elements to front
        poiPopover.bringToFront();
    }

    /**
     * Each pin is a 30dp square whose bottom centre sits on the POI's scaled position, so the
     * pin's tip points at the spot.
     */
    private void addPOIs() {
        for (View view : poiList) {
            ViewGroup container = (ViewGroup) view.getParent();
            container.removeView(view);
        }
        poiList.clear();

        // Every identifier is expected to resolve to a POI, since its fields are read without a
        // null check.
        List<String> poiIdList = currentArea.allPoiIdentifiers();
        for (String poiId : poiIdList) {
            PointOfInterest poi = currentArea.poiForIdentifier(poiId);
            int buttonSide = (int) (30 * screenDensity);

            int leftMargin = (int) (poi.position.x * scaleFactor);
            int topMargin = (int) (poi.position.y * scaleFactor);

            // The layout is inflated without a parent, and the params given to addView below set
            // its size and place.
            RelativeLayout poiButton = (RelativeLayout) getLayoutInflater().inflate(R.layout.poi_button_layout, null);
            // The tag holds the POI identifier that onClick uses to look the POI up again.
            poiButton.setTag(poi.identifier);

            poiButton.setOnClickListener(this);

            TextView textLabel = (TextView) poiButton.findViewById(R.id.poi_text_label);
            textLabel.setTypeface(Constants.VENTI_DEMIBOLD(context));
            textLabel.setTextAppearance(context, R.style.AppTheme_AMA_POI_ButtonTitle);

            // The pin label is a 17dp square set 3dp below the pin's top edge.
            int labelTopMargin = (int) (3 * screenDensity);
            int labelSide = (int) (17 * screenDensity);

            RelativeLayout.LayoutParams labelParams = (RelativeLayout.LayoutParams) textLabel.getLayoutParams();
            labelParams.topMargin = labelTopMargin;
            labelParams.width = labelSide;
            labelParams.height = labelSide;

            textLabel.setText(poi.pinLabel);

            RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(buttonSide, buttonSide);
            // Example: at density 2 the side is 60 pixels; a position of (100, 200) with
            // scaleFactor 1.08 maps to (108, 216), giving margins 78 left and 156 top.
            buttonParams.leftMargin = leftMargin - buttonSide / 2;
            buttonParams.topMargin = topMargin - buttonSide;
            zoomContainer.addView(poiButton, buttonParams);

            poiList.add(poiButton);
        }
    }

    /**
     * Entrance and exit are each optional; a null one gets no button.
     */
    private void addTransitionPoints() {
        for (View view : tpList) {
            ViewGroup container = (ViewGroup) view.getParent();
            container.removeView(view);
        }
        tpList.clear();

        if (currentArea.getEntrance() != null) {
            createAndAddTransitionPointToZoomContainerWithOnClickListener(currentArea.getEntrance(),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.i(LOG_TAG, "Clicked on Entrance");

                            if (poiPopover.getVisibility() == View.VISIBLE) {
                                poiPopover.setVisibility(View.GONE);
                            }

                            // The pre-decrement updates the field before the clamp: index 2
                            // becomes 1, and index 0 becomes -1 and is clamped back to 0, which
                            // selects the same area, so setCurrentArea does not rebuild.
                            selectedAreaIndex = Math.max(0, --selectedAreaIndex);
                            Area area = mParsedTour.getAreaList().get(selectedAreaIndex);
                            setCurrentArea(area);

                            // Resets the zoom to 1 at the origin so the new map starts unzoomed.
                            zoomView.zoomTo(1f, 0, 0);

                            // The flipper is stepped back with slide animations whatever the clamp
                            // result was.
                            areaFlipper.setInAnimation(context, R.anim.slide_in_from_left);
                            areaFlipper.setOutAnimation(context, R.anim.slide_out_to_right);
                            areaFlipper.showPrevious();
                        }
                    });
        }

        if (currentArea.getExit() != null) {
            createAndAddTransitionPointToZoomContainerWithOnClickListener(currentArea.getExit(),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.i(LOG_TAG, "Clicked on Exit");

                            if (poiPopover.getVisibility() == View.VISIBLE) {
                                poiPopover.setVisibility(View.GONE);
                            }

                            // Clamps at the last index, so on the final area the index stays put
                            // and the same area object is selected again.
                            selectedAreaIndex = Math.min(mParsedTour.getAreaList().size() - 1, ++selectedAreaIndex);
                            Area area = mParsedTour.getAreaList().get(selectedAreaIndex);
                            setCurrentArea(area);

                            zoomView.zoomTo(1f, 0, 0);

                            areaFlipper.setInAnimation(context, R.anim.slide_in_from_right);
                            areaFlipper.setOutAnimation(context, R.anim.slide_out_to_left);
                            areaFlipper.showNext();
                        }
                    });
        }
    }

    /**
     * Unlike a pin, a transition button is centred on its scaled position. Its icon is decoded
     * from the tour package on each rebuild.
     */
    private void createAndAddTransitionPointToZoomContainerWithOnClickListener(TransitionPoint tp, View.OnClickListener onClickListener) {
        // Add Transition Point
        int buttonSide = (int) (30 * screenDensity);

        String iconImagePath = Utility.getPackagePathForTour(context, mParsedTour.identifier) + File.separator + tp.iconImage;
        Bitmap iconImage = BitmapFactory.decodeFile(iconImagePath);
        ImageButton tpButton = new ImageButton(context);
        tpButton.setImageBitmap(iconImage);
        tpButton.setPadding(0, 0, 0, 0);
        tpButton.setBackgroundColor(getResources().getColor(R.color.theme_Transparent));
        tpButton.setScaleType(ImageView.ScaleType.FIT_XY);
        tpButton.setOnClickListener(onClickListener);
        // A transition point that is not clickable is still drawn but ignores taps.
        tpButton.setEnabled(tp.isClickable);

        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(buttonSide, buttonSide);
        buttonParams.leftMargin = (int) (tp.position.x * scaleFactor - (buttonSide / 2));
        buttonParams.topMargin = (int) (tp.position.y * scaleFactor - (buttonSide / 2));
        zoomContainer.addView(tpButton, buttonParams);

        tpList.add(tpButton);
    }

    /**
     * Builds the single popover that all POIs share: a 175dp square added to zoomContainer, so it
     * pans and zooms with the map, and hidden until a pin is tapped.
     */
    private void addPOIPopover() {
        poiPopover = (LinearLayout) getLayoutInflater().inflate(R.layout.poi_popover_layout, null);

        // Swallow touches so they don't reach the map underneath
        poiPopover.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        int panelSide = (int) (175 * screenDensity);
        // zoomContainer converts these LinearLayout params to RelativeLayout params when the view
        // is added, which is what the cast in updatePOIPopover relies on.
        LinearLayout.LayoutParams popoverParams = new LinearLayout.LayoutParams(panelSide, panelSide);
        zoomContainer.addView(poiPopover, popoverParams);

        poiPopover.setVisibility(View.GONE);

        panelTitleTV = (TextView) poiPopover.findViewById(R.id.PIP_Title);
        panelTitleTV.setTypeface(Constants.VENTI_DEMIBOLD(context));

        panelThumbnailIV = (ImageView) poiPopover.findViewById(R.id.PIP_Image);

        Button popoverBtn = (Button) poiPopover.findViewById(R.id.PIP_Button);
        popoverBtn.setTypeface(Constants.ICON_FONT(context));
        popoverBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the tap to the button's parent view, so tapping it has the same effect as
                // tapping that parent.
                View parentView = (View) v.getParent();
                parentView.performClick();
            }
        });

        View containerButton = poiPopover.findViewById(R.id.PIP_ContainerButton);
        containerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(LOG_TAG, "Clicked on Bottom part");
                // Opens the track player for the POI last picked in onClick, together with the
                // tour identifier.
                Intent trackPlayerIntent = new Intent(context, TrackPlayerActivity.class);
                // selectedPOI is set in onClick before the popover is ever made visible.
                trackPlayerIntent.putExtra(TrackPlayerActivity.ARG_TPA_TRACK_OBJECT, selectedPOI);
                trackPlayerIntent.putExtra(TrackPlayerActivity.ARG_TPA_TOUR_ID, mParsedTour.identifier);
                context.startActivity(trackPlayerIntent);
            }
        });

        Button closeButton = (Button) poiPopover.findViewById(R.id.PIP_CloseButton);
        closeButton.setTypeface(Constants.ICON_FONT(context));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only hides the popover; selectedPOI and selectedPOIButton keep their values.
                poiPopover.setVisibility(View.GONE);
            }
        });
    }


    // ********************************************************
    // ***
    // ***          onClick
    // ***
    // ********************************************************

    @Override
    public void onClick(View v) {
        // Only POI pins use this listener, and each pin's tag holds the identifier of its POI.
        Log.d(LOG_TAG, "Clicked on POI : " + v.getTag());

        selectedPOI = currentArea.poiForIdentifier(v.getTag().toString());
        selectedPOIButton = v;

        // Prepopulate the widget
        panelTitleTV.setText(selectedPOI.title);
        String poiImagePath = Utility.getPackagePathForTour(context, mParsedTour.identifier) + File.separator + selectedPOI.image;
        // The POI image is decoded from the tour package at full size on every tap.
        Bitmap poiImage = BitmapFactory.decodeFile(poiImagePath);
        panelThumbnailIV.setImageBitmap(poiImage);

        updatePOIPopover();
    }


    // ********************************************************
    // ***
    // ***          Popover Helper methods
    // ***
    // ********************************************************

    private void updatePOIPopover() {
        // Places the popover in container coordinates, using the tapped pin's margins, and zooms
        // to 1.5 around the pin and popover.
        Log.i(LOG_TAG, "POI Panel updated");

        // Converts a 5dp gap to pixels; at density 2 it is 10 pixels.
        int spacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());

        RelativeLayout.LayoutParams poiParams = (RelativeLayout.LayoutParams) selectedPOIButton.getLayoutParams();
        // The x value is the pin's horizontal centre and the y value is the pin's top edge.
        int poiXPosition = poiParams.leftMargin + (poiParams.width / 2);
        int poiYPosition = poiParams.topMargin;

        RelativeLayout.LayoutParams panelParams = (RelativeLayout.LayoutParams) poiPopover.getLayoutParams();

        // Vertical positioning
        boolean panelFitsOnTop = poiYPosition > (panelParams.height + spacing * 2);
        if (panelFitsOnTop) {
            panelParams.topMargin = poiYPosition - (panelParams.height + spacing);
            zoomView.smoothZoomTo(1.5f, poiXPosition, poiYPosition - (panelParams.height / 2));
        } else {
            panelParams.topMargin = poiYPosition + poiParams.height + spacing;
            zoomView.smoothZoomTo(1.5f, poiXPosition, panelParams.topMargin + (panelParams.height / 2));
        }

        // Horizontal positioning
        int xShift = 0;
        // Shifts the panel right when its left half would pass the container's left edge: with a
        // pin x of 100 and a half width of 175, xShift is 85, so leftMargin is 10, exactly the
        // gap.
        if (poiXPosition < (panelParams.width / 2)) {
            xShift = (panelParams.width / 2) - poiXPosition + spacing;
        }

        panelParams.leftMargin = poiXPosition - (panelParams.width / 2) + xShift;

        // Display
        poiPopover.setVisibility(View.VISIBLE);
    }


    // ********************************************************
    // ***
    // ***          ZoomViewListener delegate methods
    // ***
    // ********************************************************

    @Override
    public void onZoomStarted(float zoom, float zoomx, float zoomy) {
        // Any zoom that starts hides an open popover, since its margins were worked out for the
        // earlier view.
        if (poiPopover.getVisibility() == View.VISIBLE) {
            poiPopover.setVisibility(View.GONE);
        }
    }

    @Override
    public void onZooming(float zoom, float zoomx, float zoomy) {

    }

    @Override
    public void onZoomEnded(float zoom, float zoomx, float zoomy) {
        // Only logs the popover size; nothing is repositioned after a zoom.
        RelativeLayout.LayoutParams panelParams = (RelativeLayout.LayoutParams) poiPopover.getLayoutParams();
        Log.i(LOG_TAG, "Panel Width : " + panelParams.width + " -- Height : " + panelParams.height);
    }

    @Override
    public void onScrollStarted(float x, float y) {
    }


    // ********************************************************
    // ***
    // ***          MenuItem Handling
    // ***
    // ********************************************************

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation goes to the map index list through NavUtils with an intent that carries no
        // extras.
        switch (item.getItemId()) {
            case android.R.id.home:
                // Navigate back to MapIndex for this tour
                Intent i = new Intent(this, MapIndexListActivity.class);
                NavUtils.navigateUpTo(this, i);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
