package fr.elnobex.naturapass.common;

import android.view.MotionEvent;
import android.view.View;

/**
 * Lets a multi-line text field scroll its own content inside a scrolling parent: the parent is
 * kept from taking the touch until the finger is lifted.
 */
public class ScrollTextEvent implements View.OnTouchListener {

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        v.getParent().requestDisallowInterceptTouchEvent(true);
        // The action is masked so that pointer index bits cannot hide an ACTION_UP.
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
            v.getParent().requestDisallowInterceptTouchEvent(false);
        }
        // Returning false leaves the event to the view, so its own scrolling still runs.
        return false;
    }
}
