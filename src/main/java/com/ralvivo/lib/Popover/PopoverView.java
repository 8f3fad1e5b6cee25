package com.ralvivo.lib.Popover;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralvivo.lib.R;

/**
 * Create this PopoverView using a layout xml that you want to display
 * using child views that are set using the setView(view) method. When the Popover is added to
 * a PopoverLayout as a child, its required anchor points must be set using the setAnchorRect / anchorView
 * before constructing the layout. The layout should attempt to intelligently determine the necessary locations
 * of underlay, arrow, etc within itself relative to the anchor view.
 */
public class PopoverView extends LinearLayout implements ViewTreeObserver.OnPreDrawListener {

    //Log tag for debug
    private static final String LOG_TAG = PopoverView.class.getSimpleName();

    //Local context
    private Context mContext;

    /**
     * Default until the layout sets a direction in its pre-draw pass.
     */
    private ArrowDirection arrowDirection = ArrowDirection.ARROW_DIRECTION_UP;

    //The anchor is kept as a rectangle in screen coordinates
    private Rect anchorRect;
    /**
     * How far the popover was shifted right of centre; the arrow is moved left by the same amount.
     */
    private int arrowOffset = 0;

    private RelativeLayout container;
    private ImageView arrowUp, arrowDown;

    /* Constructors */
    public PopoverView(Context context){
        super(context);
        initialize(context);
    }

    public PopoverView(Context context, AttributeSet attrs){
        super(context, attrs);
        initialize(context);
    }

    public PopoverView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context,attrs,defStyleAttr);
        initialize(context);
    }

    //This method should be used to inflate the layout alone, all other stuff should for construction, relocation, resizing should be handled by the layout itself
    private void initialize(Context context){
        mContext = context;
        // Inflated with no root, so addView falls back to generateDefaultLayoutParams, giving
        // WRAP_CONTENT for both dimensions.
        LinearLayout mainLl = (LinearLayout) inflate(context, R.layout.popover_container_layout, null);
        // Consumes taps on the popover so they do not fall through to the underlay's dismiss
        // click.
        mainLl.setClickable(true);
        addView(mainLl);
        container = (RelativeLayout) mainLl.findViewById(R.id.PL_Container);
        arrowUp = (ImageView) mainLl.findViewById(R.id.PL_ArrowUp);
        arrowDown = (ImageView) mainLl.findViewById(R.id.PL_ArrowDown);
        // First pass places the arrow once the popover has a size.
        getViewTreeObserver().addOnPreDrawListener(this);
    }

    public void setView(View popoverView){
        setView(popoverView, null);
    }

    public void setView(View popoverView, ViewGroup.LayoutParams params){
        if(popoverView==null)
            throw new IllegalArgumentException("View cannot be null");
        container.removeAllViews();
        if(params != null)
            popoverView.setLayoutParams(params);
        // addView turns the view's params into the relative container's own kind, or gives it
        // default ones if it has none.
        container.addView(popoverView);
        invalidate();
    }

    public void setArrowDirection(ArrowDirection direction){
        arrowDirection = direction;
    }

    public void setArrowOffset(int offset){
        arrowOffset = offset;
    }

    public Rect getAnchorRect() {
        return anchorRect;
    }

    public void setAnchorRect(Rect anchorRect) {
        this.anchorRect = anchorRect;
    }

    @Override
    protected LinearLayout.LayoutParams generateDefaultLayoutParams() {
        return new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // The listener removes itself after one run, so re-adding it here re-places the arrow
        // after each show.
        getViewTreeObserver().addOnPreDrawListener(this);   //resetting visibility will occur also if position is subsequent to visible, in which case arrow needs to be fixed
    }

    @Override
    public boolean onPreDraw() {
        getViewTreeObserver().removeOnPreDrawListener(this);
        //Width and height should've been measured by now, fix arrow positions
        Log.i(LOG_TAG, "Predraw Popover");

        // Only one arrow is shown at a time; the other is GONE.
        switch(arrowDirection){
            case ARROW_DIRECTION_DOWN:
                arrowUp.setVisibility(GONE);
                arrowDown.setVisibility(VISIBLE);
                applyOffsetToArrow(arrowOffset, arrowDown);
                break;
            case ARROW_DIRECTION_UP:
                arrowUp.setVisibility(VISIBLE);
                arrowDown.setVisibility(GONE);
                applyOffsetToArrow(arrowOffset, arrowUp);
                break;
        }
        return true;
    }

    private void applyOffsetToArrow(int offset, View arrow){
        RelativeLayout.LayoutParams arrowParams = (RelativeLayout.LayoutParams) arrow.getLayoutParams();
        // Centred arrow. Example: popover 200, arrow 20 gives 90; offset 40 moves it to 50. An
        // arrow that was GONE until now has no width yet, so it is measured for its own.
        arrow.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        int arrowPos = (getWidth()/2 - arrow.getMeasuredWidth()/2);
        arrowPos -= offset;     //move the arrow in the direction opposing the required offset
        arrowParams.leftMargin = arrowPos;
        arrow.setLayoutParams(arrowParams);
    }

}
