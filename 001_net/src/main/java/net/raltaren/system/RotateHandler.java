/*
 * Turns trackpad rotation into yaw: each nonzero event marks the owner as magnifying, clears
 * picking, then yaws by rotation times rotateFactor through applyYaw.
 */
package net.raltaren.system;

import com.apple.eawt.event.RotationEvent;
import com.apple.eawt.event.RotationListener;

class RotateHandler implements RotationListener {
    
    final MouseViewBehavior owner;
    
    RotateHandler(MouseViewBehavior owner) { this.owner = owner; }

    public void rotate(RotationEvent evt) {
        owner.magnifying = true;
        double rotation = evt.getRotation();
        if(rotation != 0.0f) {
            owner.pick(-1, -1);
            MouseViewBehavior.applyYaw(owner, (float)rotation * owner.rotateFactor);
        }
    }
    
}
