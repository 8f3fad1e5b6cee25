package com.ralvivo.lib.Popover;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.ralvivo.lib.R;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the dialog container where the popovers are going to show up.
 * It has code to create managed popovers, which it manages and handles when
 * they should disappear or not.
 */
public class PopoverLayout extends RelativeLayout implements ViewTreeObserver.OnPreDrawListener {

    //Log tag for debug
    private static final String LOG_TAG = PopoverLayout.class.getSimpleName();

    //Local context
    private Context mContext;

    //A semi-transparent overlay view
    private View underlay;

    //List of popovers managed by a popover layout
    private List<PopoverView> popoverList = new ArrayList<>(2);

    /* Constructors */
    public PopoverLayout(Context context){
        super(context);
        initialize(context);
    }

    public PopoverLayout(Context context, AttributeSet attrs){
        super(context, attrs);
        initialize(context);
    }

    public PopoverLayout(Context context, AttributeSet attrs, int defStyleAttr){
        super(context,attrs,defStyleAttr);
        initialize(context);
    }

    private void initialize(Context context){
        mContext = context;
        underlay = new View(context);

        //Semi transparent background as underlay
        underlay.setBackgroundColor(getResources().getColor(R.color.color_PopoverLayoutUnderlay));
        // Added before any popover, so it stays beneath them all and gets taps that land outside
        // them.
        addView(underlay, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));

        /* When the underlay is touched, hide everything and cancel the popover */
        underlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(LOG_TAG, "Underlay OnTouch");
                // Fades the whole layout, then hides it and every shown popover. Alpha is left at
                // 0; onPreDraw resets it before the next show.
                animate().alpha(0f).setDuration(300).setListener(new AnimatorListenerAdapter(){
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        setVisibility(GONE);
                        for(PopoverView popover : popoverList){
                            if(popover.getVisibility()== VISIBLE)
                                popover.setVisibility(GONE);
                        }
                    }
                });
            }
        });
        // Starts hidden; only showPopoverWithAnchorRect brings it back.
        setVisibility(GONE);
    }

    /* Creation */
    public PopoverView createPopoverUsingView(View view){
        return createPopoverUsingViewAndParameters(view, null);
    }

    public PopoverView createPopoverUsingViewAndParameters(View view, @Nullable ViewGroup.LayoutParams params){
        if(view==null)
            throw new IllegalArgumentException("Cannot create Popover using a null child");
        PopoverView popoverView = new PopoverView(mContext);
        popoverView.setView(view, params);
        // GONE popovers are skipped by onPreDraw; only INVISIBLE ones get positioned.
        popoverView.setVisibility(GONE);
        addView(popoverView);
        popoverList.add(popoverView);
        return popoverView;
    }

    /* Destruction */
    public void hidePopover(PopoverView popover){
        popover.setVisibility(GONE);
        // The layout goes too once none of its popovers is left showing
        for(PopoverView other : popoverList){
            if(other.getVisibility() != GONE)
                return;
        }
        setVisibility(GONE);
    }

    /* Display helpers */
    public void showPopoverWithAnchorView(PopoverView popover, View view) {
        int[] screenPos = new int[2];
        view.getLocationOnScreen(screenPos);
        // Screen coordinates; onPreDraw subtracts this layout's own screen position to turn them
        // into margins.
        Rect anchorRect = new Rect(screenPos[0], screenPos[1], screenPos[0]+view.getWidth(), screenPos[1]+view.getHeight());
        showPopoverWithAnchorRect(popover, anchorRect);
    }

    public void showPopoverWithAnchorRect(PopoverView popover, Rect anchorRect){
        popover.setAnchorRect(anchorRect);
        // INVISIBLE, unlike GONE, keeps the popover measured so its width and height are known in
        // onPreDraw, and marks it as waiting to be placed.
        popover.setVisibility(INVISIBLE);
        setVisibility(INVISIBLE);
        // onPreDraw removes itself on its first run, so each show triggers one placement pass.
        getViewTreeObserver().addOnPreDrawListener(PopoverLayout.this);
        invalidate();
    }

    @Override
    public boolean onPreDraw() {
        Log.i(LOG_TAG, "Predrawing");
        getViewTreeObserver().removeOnPreDrawListener(this);

        //For each popover that needs to be displayed, align the rect and width / height
        for(PopoverView popover : popoverList){
            // Popovers already VISIBLE keep their current margins.
            if(popover.getVisibility()==INVISIBLE) {
                int horizontalEdgeSpace = 10;
                Rect anchorRect = popover.getAnchorRect();
                popover.setArrowDirection(ArrowDirection.ARROW_DIRECTION_DOWN);
                LayoutParams params = (LayoutParams) popover.getLayoutParams();
                int lX = anchorRect.left;   //Anchor's left x coordinate on screen
                int tY = anchorRect.top;    //Anchor's top y coordinate on screen
                int anchorWidth = anchorRect.width();
                int anchorHeight = anchorRect.height();

                //Popover positions are computed relative to this layout's screen position
                int[] popLayPos = new int[2];
                getLocationOnScreen(popLayPos);
                int popLayX = popLayPos[0], popLayY = popLayPos[1];
                // This layout's width, not the device's, is the right-hand bound.
                int screenWidth = getWidth();


                //Calculating absolute layout margins / positions
                int leftAlignedOffset = (anchorWidth) / 2 + lX - popLayX - (popover.getWidth()) / 2;
                // Popover bottom touches the anchor top.
                int topAlignedOffset = tY - popLayY - popover.getHeight();

                int arrowHorizontalOffset = 0;
                int leftMarginToFit = leftAlignedOffset;
                //Offset all popovers from left & right edges
                if(leftMarginToFit<horizontalEdgeSpace){
                    leftMarginToFit = horizontalEdgeSpace;
                    // A positive offset means the popover moved right of centre. Example: aligned
                    // -30 gives margin 10, offset 40.
                    arrowHorizontalOffset = horizontalEdgeSpace - leftAlignedOffset;
                }

                if(leftMarginToFit + popover.getWidth() > screenWidth - horizontalEdgeSpace){
                    // Negative offset moves it left and replaces any offset set above. Example:
                    // width 400, margin 300, popover 200 gives -110, margin 190.
                    arrowHorizontalOffset = screenWidth - horizontalEdgeSpace - (leftMarginToFit + popover.getWidth());
                    leftMarginToFit += arrowHorizontalOffset;
                    // Popover wider than the space: shrink its width to fit between both edges
                    // instead, its arrow still at the anchor's centre.
                    if(leftMarginToFit<=horizontalEdgeSpace) {
                        params.width = screenWidth - 2 * horizontalEdgeSpace;
                        leftMarginToFit = horizontalEdgeSpace;
                        arrowHorizontalOffset = leftMarginToFit + params.width / 2 - (leftAlignedOffset + popover.getWidth() / 2);
                    }
                }
                //If there is no room above the anchor, show the popover below it
                int topMarginToFit = topAlignedOffset;

                // The same 10 px gap is used vertically; below, the popover starts 10 px under the
                // anchor's bottom.
                if(topAlignedOffset <horizontalEdgeSpace){
                    topMarginToFit = (tY - popLayY) + anchorHeight + horizontalEdgeSpace;
                    popover.setArrowDirection(ArrowDirection.ARROW_DIRECTION_UP);
                }

                popover.setArrowOffset(arrowHorizontalOffset);
                params.leftMargin = leftMarginToFit;
                params.topMargin = topMarginToFit;
                popover.setLayoutParams(params);
                // Changing visibility makes PopoverView re-register its pre-draw listener, so the
                // arrow is placed with the direction and offset set here.
                popover.setVisibility(VISIBLE);

            }
        }

        /* Animate showing the underlay */
        setAlpha(0f);
        // The layout stays INVISIBLE during the 300 ms delay and only becomes VISIBLE when the
        // fade-in starts.
        animate().alpha(1).setStartDelay(300).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                setVisibility(VISIBLE);
            }
        });

        // Lets the current frame draw.
        return true;
    }
}
