/*
 * Renders this canvas into a new 200x200 offscreen image and passes the result to the target
 * Raster as a fresh ImageComponent2D. With toWait true, the copy follows waitForOffScreenRendering
 * at once. Otherwise swapPending is set and postSwap does the copy after the frame swaps.
 */
package net.raltaren.system;

import java.awt.GraphicsConfiguration;
import java.awt.image.BufferedImage;

import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.ImageComponent;
import org.jogamp.java3d.ImageComponent2D;
import org.jogamp.java3d.Raster;

class OffScreenCanvas extends Canvas3D {

    Raster target;
    /**
     * Only postSwap reads this flag. Swaps while it is false skip the copy, and it is cleared
     * after one copy.
     */
    boolean swapPending = false;

    public OffScreenCanvas(GraphicsConfiguration gconfig, boolean offscreenflag, Raster drawRaster) {
		super(gconfig, offscreenflag);
		target = drawRaster;
    }

    public void renderOffScreen(boolean toWait) {
		if (!toWait) {
			swapPending = true;
		}
		BufferedImage bImage = new BufferedImage(200, 200, BufferedImage.TYPE_3BYTE_BGR); 

	    ImageComponent2D buffer = new ImageComponent2D(ImageComponent.FORMAT_RGB, bImage, true, true);
	    buffer.setCapability(ImageComponent.ALLOW_IMAGE_READ);
		setOffScreenBuffer(buffer);
		renderOffScreenBuffer();
		if (toWait) {
			waitForOffScreenRendering();
			copyToTarget();
		}
	}

    @Override
    public void postSwap() {
		if (swapPending) {
			super.postSwap();
			copyToTarget();
			swapPending = false;
		}
    }

    void copyToTarget() {
		BufferedImage bImage = getOffScreenBuffer().getImage();
		ImageComponent2D newImageComponent = new ImageComponent2D(ImageComponent.FORMAT_RGB, bImage, true, true);
		target.setImage(newImageComponent);
    }
}
