/*
 * Turns trackpad magnification into zoom: each nonzero event marks the owner as magnifying, clears
 * picking with pick(-1, -1), then zooms by magnification times magnifyFactor.
 */
package net.raltaren.system;

import com.apple.eawt.event.MagnificationEvent;
import com.apple.eawt.event.MagnificationListener;

class MagnifyHandler implements MagnificationListener {
    
    final MouseViewBehavior owner;
    
    MagnifyHandler(MouseViewBehavior owner) { this.owner = owner; }
    
    public void magnify(MagnificationEvent evt) {
        owner.magnifying = true;
        double magnification = evt.getMagnification();
        if(magnification != 0.0f) {
            owner.pick(-1, -1);
            owner.zoomBy((float)magnification * owner.magnifyFactor);
        }
    }
    
}
