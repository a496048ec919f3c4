/*
 * Each of the four swipe directions prints the event to standard output and sets the view's
 * magnifying flag. The direction is not otherwise told apart, and nothing here sets the flag back
 * to false.
 */
package net.raltaren.system;

import com.apple.eawt.event.SwipeEvent;
import com.apple.eawt.event.SwipeListener;

class SwipeGestureListener implements SwipeListener {

    final GestureView view;

    SwipeGestureListener(GestureView caller) {
        view = caller;
    }

    public void swipedRight(SwipeEvent swipeEvent) {
        System.out.println("swipedRight(" + swipeEvent + ")");
        view.magnifying = true;
    }
    public void swipedLeft(SwipeEvent swipeEvent) {
        System.out.println("swipedLeft(" + swipeEvent + ")");
        view.magnifying = true;
    }
    public void swipedUp(SwipeEvent swipeEvent) {
        System.out.println("swipedUp(" + swipeEvent + ")");
        view.magnifying = true;
    }
    public void swipedDown(SwipeEvent swipeEvent) {
        System.out.println("swipedDown(" + swipeEvent + ")");
        view.magnifying = true;
    }
}
