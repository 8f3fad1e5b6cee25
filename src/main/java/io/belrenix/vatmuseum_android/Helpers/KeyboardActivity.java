package io.belrenix.vatmuseum_android.Helpers;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 *
 * Class which broadcasts messages when keyboard is shown or hidden
 * extend this activity in subactivities when having an activity with a keyboard
 *
 * If this activity is being subclassed, please call : attachKeyboardListeners and
 *  know this sends a broadcast for 2 events :
 *  (i.)   KeyboardWillShow : This is sent when keyboard is about to show. This message sends an extra with key "KeyboardHeight"
 *  (ii.)  KeyboardWillHide : This is sent when keyboard is about to hide.
 *
 *  if needed these can be separately subclassed into subclasses to detect those events
 *
 */
public class KeyboardActivity extends Activity
{
    private ViewGroup rootLayout;
    private boolean keyboardListenerAttached = false;

    // Subclasses can put code in these methods
    protected void onShowKeyboard (int keyboardHeight) {}
    protected void onHideKeyboard ()  {}


    // Calls onShowKeyboard or onHideKeyboard on every layout change
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
    {
        // This runs on every global layout pass, so the hooks and broadcasts repeat on each pass.
        // Receivers must tolerate the same event arriving many times.
        public void onGlobalLayout()
        {
            int rootRootHeight = rootLayout.getRootView().getHeight();
            int rootHeight = rootLayout.getHeight();
            int heightDiff = rootRootHeight - rootHeight;

            // The content view's top, its offset in the window.
            int[] contentLocation = new int[2];
            getWindow().findViewById(android.R.id.content).getLocationInWindow(contentLocation);
            int contentViewTop = contentLocation[1];

            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(KeyboardActivity.this);

            // Root height minus rootLayout height is compared with the content's top. Only the
            // excess counts as keyboard. Example: root 1920, rootLayout 1000, diff 920, content
            // top 75 gives keyboard height 845.
            if(heightDiff <= contentViewTop)
            {
                onHideKeyboard();

                Intent intent = new Intent("KeyboardWillHide");
                broadcastManager.sendBroadcast(intent);

            }
            else
            {
                int keyboardHeight = heightDiff - contentViewTop;
                onShowKeyboard(keyboardHeight);

                Intent intent = new Intent("KeyboardWillShow");
                intent.putExtra("KeyboardHeight", keyboardHeight);
                broadcastManager.sendBroadcast(intent);

            }
        }
    };


    //
    // Subclasses will call this method to start receiving onShowKeyboard and onHideKeyboard
    //
    protected void attachKeyboardListeners()
    {
        // The flag ensures the listener is registered at most once.
        if (!keyboardListenerAttached)
        {
            // The root of the content that the subclass set
            rootLayout = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
            rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
            keyboardListenerAttached = true;
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Removal is attempted only if attachKeyboardListeners ran.
        if (keyboardListenerAttached)
        {
            rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(keyboardLayoutListener);
        }
    }
}
