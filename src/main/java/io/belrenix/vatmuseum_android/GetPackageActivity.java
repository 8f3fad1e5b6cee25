/*
 * Shows a tour's guide language, its flag and localized notices, and downloads that tour package
 * when the button is tapped. The tour and language arrive as Serializable intent extras, and the
 * flag is found as a drawable named after the language identifier. A DonutProgress follows the
 * download. On success the map index list opens as the root of a new task with the tour at index 0
 * of the user tour manager and this activity finishes; on failure the button is enabled again and
 * an alert is shown.
 */
package io.belrenix.vatmuseum_android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;

import io.belrenix.vatmuseum_android.Helpers.Constants;
import io.belrenix.vatmuseum_android.Helpers.DataFetcher;
import io.belrenix.vatmuseum_android.Helpers.DataManager;
import io.belrenix.vatmuseum_android.Helpers.Utility;
import io.belrenix.vatmuseum_android.Model.GuideLanguage;
import io.belrenix.vatmuseum_android.Model.Tour;

public class GetPackageActivity extends AppCompatActivity {
    private final static String LOG_TAG = GetPackageActivity.class.getSimpleName();

    // Intent Keys
    public static final String ARG_GPA_TOUR_OBJECT = "GPA_Tour";
    public static final String ARG_GPA_LANGUAGE_OBJECT = "GPA_Language";

    private final Context context = this;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_package);

        Toolbar toolbar = (Toolbar) findViewById(R.id.agp_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Unbox arguments
        final Tour tour = (Tour) getIntent().getSerializableExtra(ARG_GPA_TOUR_OBJECT);
        // Java assert statements run only when assertions are enabled; otherwise a missing extra
        // shows up as a NullPointerException when it is first used below.
        assert tour != null : "GPA : Tour is NULL";

        final GuideLanguage language = (GuideLanguage) getIntent().getSerializableExtra(ARG_GPA_LANGUAGE_OBJECT);
        assert language != null : "GPA : Language is NULL";

        // Set information in the UI
        int resId = context.getResources().getIdentifier(language.identifier, "drawable", context.getPackageName());

        ImageView flagIV = (ImageView) findViewById(R.id.GPA_FlagImage);
        assert flagIV != null;
        flagIV.setImageDrawable(context.getResources().getDrawable(resId));

        TextView languageTV = (TextView) findViewById(R.id.GPA_LanguageName);
        assert languageTV != null;
        languageTV.setTypeface(Constants.VENTI_MEDIUM(context));
        languageTV.setText(language.display_name);

        TextView attentionTV = (TextView) findViewById(R.id.GPA_AttentionLabel);
        assert attentionTV != null;
        attentionTV.setTypeface(Constants.VENTI_DEMIBOLD(context));
        // The notice title, the notice text and the button caption are all chosen by language
        // identifier.
        attentionTV.setText(Constants.attentionStringInLanguage(language.identifier));

        TextView attentionDescTV = (TextView) findViewById(R.id.GPA_AttentionDescription);
        assert attentionDescTV != null;
        attentionDescTV.setTypeface(Constants.VENTI_DEMIBOLD(context));
        attentionDescTV.setText(Constants.attentionDescInLanguage(language.identifier));

        final RelativeLayout progressContainer = (RelativeLayout) findViewById(R.id.GPA_ProgressContainer);
        assert progressContainer != null;

        final DonutProgress progress = (DonutProgress) findViewById(R.id.GPA_Progress);
        assert progress != null;

        final Button getButton = (Button) findViewById(R.id.GPA_GetButton);
        assert getButton != null : "GPA : GET Button is NULL";
        getButton.setTypeface(Constants.VENTI_DEMIBOLD(context));
        getButton.setText(Constants.downloadStringInLanguage(language.identifier));
        getButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Proceed to download
                if (progressContainer.getVisibility() == View.GONE) {
                    progressContainer.setVisibility(View.VISIBLE);
                    progress.setProgress(0);
                    getButton.setEnabled(false);
                }

                // The package is fetched with the Local fetch target.
                final DataFetcher.FetchTarget target = DataFetcher.FetchTarget.Local;
                DataFetcher.downloadTourPackage(context, tour, language, target, new DataFetcher.FetcherCallback() {
                    @Override
                    public void onProgress(long progressInBytes, long totalInBytes) {
                        // Scales progress to thousandths: 5 MB of 20 MB gives 250. A total of zero
                        // gives 0/0, which is NaN and casts to 0.
                        int prgVal = (int) ((float) progressInBytes / totalInBytes * 1000f);
                        progress.setProgress(prgVal);
                    }

                    @Override
                    public void onSuccess() {
                        progressContainer.setVisibility(View.GONE);
                        progress.setProgress(0);

                        DataManager dataManager = DataManager.getSharedInstance(context);
                        // The tour at index 0 of the user tour manager is taken as the one just
                        // downloaded.
                        Tour downloadedTour = dataManager.USER_TOUR_MANAGER.tourAtIndex(0);
                        // Show Transition to Map Index List
                        Intent mapIntent = new Intent(context, MapIndexListActivity.class);
                        // CLEAR_TASK with NEW_TASK makes the map index list the root of a fresh
                        // task, so Back does not return to this screen or to the ones before it.
                        mapIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        mapIntent.putExtra(MapIndexListActivity.ARG_MILA_TOUR, downloadedTour);
                        context.startActivity(mapIntent);
                        finish();
                    }

                    @Override
                    public void onFailure(DataFetcher.ErrorMode e) {
                        // Resets the ring and enables the button again so the user can retry, then
                        // shows the alert for the reported error mode.
                        progressContainer.setVisibility(View.GONE);
                        progress.setProgress(0);
                        getButton.setEnabled(true);
                        Utility.showAlertForErrorMode(context, e);
                    }
                });
            }
        });
    }
}
