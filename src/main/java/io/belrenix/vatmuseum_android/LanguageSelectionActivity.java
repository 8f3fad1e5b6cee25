/*
 * Lists the guide languages of the tour passed in the launching intent as a grid of buttons.
 * Tapping a button starts GetPackageActivity with that tour and the chosen language. onCreate
 * reads the tour extra and turns each language identifier into a GuideLanguage. It then builds a
 * three-column CustomGridView in code and adds it to the layout container.
 */
package io.belrenix.vatmuseum_android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import io.belrenix.vatmuseum_android.CustomClasses.CustomGridView;
import io.belrenix.vatmuseum_android.Helpers.Size;
import io.belrenix.vatmuseum_android.Model.GuideLanguage;
import io.belrenix.vatmuseum_android.Model.Tour;

import java.util.ArrayList;
import java.util.List;

public class LanguageSelectionActivity extends AppCompatActivity {

    private final Context context = this;
    /**
     * Extra key under which callers, LoginActivity here, put the serialized Tour; onCreate casts
     * the extra to Tour, so it must hold one.
     */
    public static final String ARG_LSA_TOUR_OBJECT = "LSA_Tour";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language_selection);

        // Setup Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.als_toolbar);
        setSupportActionBar(toolbar);

        // Get the list of languages associated with Tour selected and create GuideLanguage Objects
        final Tour tour = (Tour)getIntent().getSerializableExtra(ARG_LSA_TOUR_OBJECT);
        assert tour != null : "Tour is NULL";
        List<String> langIdList = tour.allGuideLanguageIdentifiers();
        // Sized to the identifier count and filled in identifier order, one GuideLanguage per
        // identifier, before the grid receives it.
        List<GuideLanguage> glList = new ArrayList<>(langIdList.size());
        for (String lId: langIdList) {
            glList.add(tour.guideLanguageForIdentifier(lId));
        }

        // Creating CustomGridView here and populating it with language selection buttons
        RelativeLayout container = (RelativeLayout) findViewById(R.id.als_main_container);
        assert container != null : "Container is Null";
        CustomGridView gridView = new CustomGridView(this);
        ViewGroup.LayoutParams grdViewLp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        gridView.setLayoutParams(grdViewLp);
        gridView.setMaxButtonSize(new Size(120, 120));
        gridView.setColumnCount(3);

        // Tying the GridView with data
        gridView.setLanguageList(glList);
        gridView.setOnClickListener(new CustomGridView.OnClickListener() {
            @Override
            public void onClick(int index) {
                // The tapped index is resolved through tour.guideLanguageAtIndex, not through
                // glList, so the grid's button order must match the tour's language index order
                // for the right language to be sent.
                Log.i("Clicked on : ", " Button : " + index);

                // Fire Intent to Start Getting the Guide
                GuideLanguage selectedLanguage = tour.guideLanguageAtIndex(index);
                Intent intent = new Intent(context, GetPackageActivity.class);
                intent.putExtra(GetPackageActivity.ARG_GPA_TOUR_OBJECT, tour);
                intent.putExtra(GetPackageActivity.ARG_GPA_LANGUAGE_OBJECT, selectedLanguage);
                // This activity is not finished, so Back from GetPackageActivity returns to the
                // language grid.
                context.startActivity(intent);
            }
        });

        container.addView(gridView);
    }

}
