/*
 * Stateless shared touch listener that hands every event to HomeFragment.animateButtonPress.
 */
package app.convert.home;

import android.view.MotionEvent;
import android.view.View;

public final class ViewTouchListener implements View.OnTouchListener {
    public static final ViewTouchListener INSTANCE = new ViewTouchListener();

    private ViewTouchListener() {
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        HomeFragment.animateButtonPress(view, motionEvent);
        // Returning false leaves the event unconsumed, so click listeners still fire.
        return false;
    }
}
