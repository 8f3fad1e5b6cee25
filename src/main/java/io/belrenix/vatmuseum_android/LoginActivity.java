/*
 * Shows a login form and sends the entered user name and password to DataFetcher.authenticateUser.
 * On success it opens language selection for the first explore tour and finishes itself; on
 * failure it shows an alert for the returned error mode. A global-layout listener on the main
 * container hides the logo whenever a layout gives it less height than it first measured. It shows
 * the logo again once the logo has its full height back.
 */
package io.belrenix.vatmuseum_android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import io.belrenix.vatmuseum_android.Helpers.DataFetcher;
import io.belrenix.vatmuseum_android.Helpers.DataManager;
import io.belrenix.vatmuseum_android.Helpers.Utility;
import io.belrenix.vatmuseum_android.Model.Tour;

public class LoginActivity extends AppCompatActivity {
    private final static String LOG_TAG = LoginActivity.class.getSimpleName();
    private final Context context = this;
    /**
     * Logo height from the first layout that measured it above zero; it stays zero until then and
     * is the reference height for every later layout.
     */
    private int logoHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Setup Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.LA_Toolbar);
        setSupportActionBar(toolbar);

        final ImageView logoIV = (ImageView)findViewById(R.id.LA_LogoImage);

        final LinearLayout mainContainer = (LinearLayout) findViewById(R.id.LA_MainContainer);
        ViewTreeObserver mctObserver = mainContainer.getViewTreeObserver();
        mctObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // Retried on every layout until a non-zero measurement arrives, so an early layout
                // at height 0 does not fix the reference at 0.
                if (logoHeight <= 0) {
                    logoHeight = logoIV.getMeasuredHeight();
                }

                Log.i(LOG_TAG, "Logo Height : " + logoIV.getHeight() );
                // Example: first measured at 180 px, a later layout that leaves it 120 px hides
                // it, and INVISIBLE keeps its space; a layout back at 180 px shows it again.
                if (logoIV.getHeight() < logoHeight) {
                    logoIV.setVisibility(View.INVISIBLE);
                } else {
                    logoIV.setVisibility(View.VISIBLE);
                }
            }
        });

        final EditText userNameTextField = (EditText)findViewById(R.id.LA_UserNameField);
        assert userNameTextField != null : "User Name Text field is NULL";
        // The input type asks the keyboard for capitals, and the AllCaps filter upper-cases
        // whatever is typed or pasted anyway, so the user name read on login is upper case.
        userNameTextField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        userNameTextField.setFilters(
                new InputFilter[]{ new InputFilter.AllCaps() }
        );
        final EditText passwordTextField = (EditText)findViewById(R.id.LA_PasswordField);
        assert passwordTextField != null : "Password Text field is NULL";

        // Setting OnClick Listener for Login Button
        Button loginButton = (Button) findViewById(R.id.LA_LoginButton);
        assert loginButton != null : "Login Button is NULL";
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Call Server with data entered to authenticate registered user
                String userName = userNameTextField.getText().toString();
                String password = passwordTextField.getText().toString();

                // Only onSuccess and onFailure decide the outcome; progress reports are ignored.
                DataFetcher.authenticateUser(context, userName, password, new DataFetcher.FetcherCallback() {
                    @Override
                    public void onProgress(long completedBytes, long totalBytes) {

                    }

                    @Override
                    public void onSuccess() {
                        Log.i(LOG_TAG, "Successfully Logged In the User");
                        startLanguageSelectionActivity();
                    }

                    @Override
                    public void onFailure(DataFetcher.ErrorMode e) {
                        Log.i(LOG_TAG, "Failed to Log In the User");
                        Utility.showAlertForErrorMode(context, e);
                    }
                });

            }
        });

    }

    private void startLanguageSelectionActivity() {
        // The login flow always continues with the tour at index 0 of the shared DataManager's
        // explore tour list.
        DataManager dataManager = DataManager.getSharedInstance(context);

        Tour tour = dataManager.EXPLORE_TOUR_MANAGER.tourAtIndex(0);

        Intent languageSelectionIntent = new Intent(context, LanguageSelectionActivity.class);
        languageSelectionIntent.putExtra(LanguageSelectionActivity.ARG_LSA_TOUR_OBJECT, tour);
        context.startActivity(languageSelectionIntent);
        // Finishing removes the login screen from the back stack, so Back from language selection
        // does not return here.
        finish();
    }
}
