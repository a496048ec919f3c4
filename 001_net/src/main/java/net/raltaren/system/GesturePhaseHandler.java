/*
 * When a trackpad gesture begins, this sets the view's unused flag and marks GestureStatus ready.
 * On end, and only if that flag is still set, it clears the flag, applies the view's tilt and yaw
 * angles as floats through Appearances, then clears the ready state.
 */
package net.raltaren.system;

import com.apple.eawt.event.GesturePhaseEvent;
import com.apple.eawt.event.GesturePhaseListener;

// Mac-specific gesture handling class
class GesturePhaseHandler implements GesturePhaseListener {

    final GestureView view;

    GesturePhaseHandler(GestureView f) {
        view = f;
    }

    public void gestureBegan(GesturePhaseEvent gpe) {
        view.unused = true;

        GestureStatus.setReady(true);
    }

    public void gestureEnded(GesturePhaseEvent gpe) {
        // The gesture is completed -- apply the current angles
        if (view.unused) {
            view.unused = false;

            Appearances.applyAngles((float)view.getTiltAngle(), (float) view.getYawAngle(), true);
            
            GestureStatus.setReady(false);
        }
    }
}
