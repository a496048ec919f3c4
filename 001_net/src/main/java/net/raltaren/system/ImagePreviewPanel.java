/*
 * Paints a translucent shadow of an image, centred in the panel. The shadow is built once by
 * ShadowUtils.createShadow and reused on later paints until a setter clears the cache.
 */
package net.raltaren.system;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

class ImagePreviewPanel extends JPanel {
	private int radius = 5;
	private boolean expanded = false;
	private float alpha = 0.5f;

	private BufferedImage image;
	/**
	 * Null means the shadow must be rebuilt on the next paint.
	 */
	private BufferedImage cachedImage = null;

	public ImagePreviewPanel(BufferedImage image) {
		this.image = image;
		// Non-opaque, so whatever lies behind the panel shows through around the shadow.
		setOpaque(false);
	}

	@Override
	public Dimension getPreferredSize() {
		// The preferred size is the bare image size, with no extra margin for the shadow.
		return new Dimension(image.getWidth(), image.getHeight());
	}

	@Override
	protected void paintComponent(Graphics g) {
		if ( cachedImage == null ) {
			// build cache:

			long startTime = System.nanoTime();

			if ( !expanded ) {
				cachedImage = ShadowUtils.createShadow(image, radius);
			}

			long stopTime = System.nanoTime();
			long elapsed = stopTime - startTime;
			System.out.println("time = " + elapsed / 1000f / 1000f + "ms");
		}

		final int padding = 5;
		// Centres the image. For example, a panel 200 wide with an image 100 wide gives x = 50.
		int x = (getWidth() - image.getWidth()) / 2;
		int y = (getHeight() - image.getHeight()) / 2;

		final Graphics2D g2 = (Graphics2D) g;
		final Composite oldComposite = g2.getComposite();
		// Draws with source-over at the set alpha, 0.5 by default, so the shadow is half
		// transparent.
		g2.setComposite( AlphaComposite.SrcOver.derive(alpha) );

		if ( !expanded ) {
			// With the default radius 5 and padding 5, this offset is x - 10 + 5 = x - 5.
			g.drawImage(cachedImage, x-radius*2 + padding, y-radius*2 + padding, null);
		} else {
			g.drawImage(cachedImage, x-radius/2 + padding, y-radius/2 + padding, null);
		}
		// Restores the composite so later painting on the same Graphics is not faded.
		g2.setComposite(oldComposite);
	}

	public void setRadius(int radius) {
		this.radius = radius;
		cachedImage = null; // invalidate cache
		repaint();
	}

	private void setExpanded(boolean expanded) {
		this.expanded = expanded;
		cachedImage = null;
		repaint();
	}

	private void setAlpha(float alpha) {
		this.alpha = alpha;
		cachedImage = null;
		repaint();
	}
}
