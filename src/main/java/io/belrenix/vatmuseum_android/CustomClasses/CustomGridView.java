/*
 * Builds a centered grid of language buttons, one per GuideLanguage, each inflated from a layout
 * and showing a drawable found by the language's identifier plus its display name. setLanguageList
 * creates the buttons and the row count, while setColumnCount and setMaxButtonSize change the
 * sizing and request a new layout. onLayout sizes each cell to the smaller of the maximum size and
 * an equal share of the measured space, then places the rows around the view's center. A click is
 * passed to the listener as the button's child index.
 */
package io.belrenix.vatmuseum_android.CustomClasses;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.belrenix.vatmuseum_android.Helpers.Constants;
import io.belrenix.vatmuseum_android.Helpers.Size;
import io.belrenix.vatmuseum_android.Model.GuideLanguage;
import io.belrenix.vatmuseum_android.R;

import java.util.ArrayList;
import java.util.List;

public class CustomGridView extends RelativeLayout implements View.OnClickListener {

    /**
     * Buttons are added here and as children in the same order, so index i here is child i in
     * onLayout.
     */
    private List<View> buttonList = new ArrayList<>();
    private List<GuideLanguage> languageList;
    private int rowCount;
    private int columnCount;
    private Context context;
    private Size buttonSize;
    private int maxButtonWidth;
    private int maxButtonHeight;
    private OnClickListener onClickListener;

    public CustomGridView(Context context) {
        super(context);
        initialize(context);
    }

    public CustomGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public CustomGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    private void initialize(Context context) {
        this.context = context;
    }

    public void setLanguageList(List<GuideLanguage> langList) {
        this.languageList = langList;
        // A zero columnCount is not replaced by the layout default of 3 here, so setColumnCount
        // is called before or after this. For example, 7 languages in 3 columns give 3 rows.
        this.rowCount = (int) Math.ceil((float)langList.size() / columnCount);
        generateButtons();
    }

    public void setMaxButtonSize(Size size) {
        this.buttonSize = size;
        // Converts the given dp sizes to pixels with the display density.
        maxButtonWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, buttonSize.width, getResources().getDisplayMetrics());
        maxButtonHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, buttonSize.height, getResources().getDisplayMetrics());
        requestLayout();
    }

    public void setColumnCount(int count) {
        this.columnCount = count;
        // The rows follow a count set after the language list
        if (languageList != null) {
            this.rowCount = (int) Math.ceil((float)languageList.size() / columnCount);
        }
        requestLayout();
    }

    public void setOnClickListener(OnClickListener listener) {
        onClickListener = listener;
    }

    private void generateButtons() {
        for(GuideLanguage language : languageList) {
            // Inflated with no parent, so addView below attaches it.
            View button = inflate(context, R.layout.language_button_layout, null);
            ImageView buttonImage = (ImageView) button.findViewById(R.id.button_image);
            // Looked up by name, so each identifier must name a drawable resource in this package.
            int imageResource = context.getResources().getIdentifier(language.identifier, "drawable", context.getPackageName());
            buttonImage.setImageDrawable(context.getResources().getDrawable(imageResource));
            TextView buttonTitle = (TextView) button.findViewById(R.id.button_title);
            buttonTitle.setTypeface(Constants.VENTI_DEMIBOLD(context));
            buttonTitle.setText(language.display_name);
            button.setOnClickListener(this);
            buttonList.add(button);
            addView(button);
        }
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (columnCount == 0) {
            columnCount = 3;
        }

        // This 120 default is in pixels, unlike sizes from setMaxButtonSize, which are converted
        // from dp.
        if (maxButtonWidth == 0) {
            maxButtonWidth = 120;
        }

        if (maxButtonHeight == 0) {
            maxButtonHeight = 120;
        }

        // An empty list, or no list at all, has no rows and no buttons to place.
        if (rowCount == 0) {
            return;
        }

        // Example: 600x400 measured, 3 columns, 7 buttons, so 3 rows, default sizes: width
        // min(120, 200) = 120 and height min(120, 133) = 120.
        int buttonWidth = Math.min(maxButtonWidth, getMeasuredWidth() / columnCount);
        int buttonHeight = Math.min(maxButtonHeight, getMeasuredHeight() / rowCount);

        Log.i("LOG_TAG", "Children : " + getChildCount());

        int viewCenterX = getMeasuredWidth() / 2;
        int viewCenterY = getMeasuredHeight() / 2;

        // Half the grid's extent, so the grid is centered: with 3 columns of 120 the offset is 180
        // and the grid starts at x = 300 - 180 = 120.
        int startOffsetX = (int) (((float)columnCount / 2.f) * buttonWidth);
        int startOffsetY = (int) (((float)rowCount / 2.f) * buttonHeight);

        int startPointX = viewCenterX - startOffsetX;
        int startPointY = viewCenterY - startOffsetY;

        int buttonPosX = startPointX;
        int buttonPosY = startPointY;

        // With 7 buttons in 3 columns this is 6; when the count divides evenly it equals the size,
        // so no row is re-centered.
        int lastRowFirstButton = buttonList.size() - buttonList.size() % columnCount;

        for (int i = 0; i < buttonList.size(); i++) {

            // Each multiple of columnCount starts a new row one cell lower.
            if (i > 0 && i % (columnCount) == 0) {
                buttonPosX = startPointX;
                buttonPosY += buttonHeight;
            }

            // An incomplete last row is centered horizontally
            if (i == lastRowFirstButton) {
                // For the 7-button example: 300 - (1 / 2 * 120) = 240, so the single button sits
                // centered.
                buttonPosX = viewCenterX - (int)((((float)buttonList.size() - lastRowFirstButton) / 2.f) * buttonWidth);
            }

            int buttonRight = buttonPosX + buttonWidth;
            int buttonBottom = buttonPosY + buttonHeight;

            View button = getChildAt(i);
            // Stores the computed cell size on the child before placing it.
            button.setLayoutParams(new LayoutParams(buttonWidth, buttonHeight));
            button.layout(buttonPosX, buttonPosY, buttonRight, buttonBottom);
            buttonPosX += buttonWidth;
        }
    }

    @Override
    public void onClick(View v) {
        if (onClickListener != null) {
            // The child index matches the language's position in the list passed to
            // setLanguageList, since buttons were added in that order.
            onClickListener.onClick(indexOfChild(v));
        }
    }

    /**
     * Receives the index of the tapped button instead of the View.
     */
    public interface OnClickListener {
        public void onClick(int index);
    }
}
