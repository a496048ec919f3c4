/*
 * Renders this Canvas3D off screen into a new 200x200 image and copies the result into the Raster
 * passed at construction. With waitForCompletion the copy happens at once. Otherwise pendingSwap
 * marks the render, and the next postSwap does the copy and clears the mark.
 */
package net.raltaren.system;

import java.awt.GraphicsConfiguration;
import java.awt.image.BufferedImage;

import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.ImageComponent2D;
import org.jogamp.java3d.Raster;

class OffScreenCanvas extends Canvas3D {
    Raster  raster;
    boolean pendingSwap = false;

	public OffScreenCanvas(GraphicsConfiguration gc, boolean offscreenflag, Raster r) {
		super(gc, offscreenflag);
		raster = r;
	}

	public void renderOffScreen(boolean waitForCompletion) {
	    // The flag is set before rendering starts, so the postSwap that follows this render
	    // already sees it.
	    if (!waitForCompletion) {
	        pendingSwap = true;
        }
        // A fresh buffer is made on every call, so an earlier frame is never overwritten while the
        // raster still shows it.
        BufferedImage img = new BufferedImage(200,200, BufferedImage.TYPE_3BYTE_BGR);
        ImageComponent2D image = new ImageComponent2D(ImageComponent2D.FORMAT_RGB, img, true, true);
        image.setCapability(2);
        setOffScreenBuffer(image);
        renderOffScreenBuffer();

        if (waitForCompletion) {
            waitForOffScreenRendering();
            updateRaster();
        }
    }

    @Override
    public void postSwap() {
        // Only a swap that follows a non-waiting render copies the image and calls super.postSwap.
        if (pendingSwap) {
            super.postSwap();
            updateRaster();
            pendingSwap = false;
        }
    }

    void updateRaster() {
        BufferedImage img = getOffScreenBuffer().getImage();
        ImageComponent2D image = new ImageComponent2D(ImageComponent2D.FORMAT_RGB, img, true, true);
        raster.setImage(image);
    }
}
