/*
 * An image button in a ButtonRow. A click inside its bounds selects it and reports its index to
 * the row. paint draws "<text>.png" centred, or a white outline if the image fails to load, and
 * adds an orange outline when selected.
 */
package net.raltaren.system.slider;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;

import net.raltaren.system.System180;

class SliderControlPanel extends Button
{
	final ButtonRow owner;

	public SliderControlPanel(ButtonRow owner, Rectangle rectangle, String name, int index)
	{
		super(owner, rectangle, name, index);
		this.owner = owner;
	}

	@Override
	public boolean handleClick(int x, int y)
	{
		boolean hit = bounds.contains(x, y);

		if (hit)
		{
			// A hit only ever selects; this method never deselects.
			setSelected(hit);
		}

		return hit;
	}

	@Override
	public void setSelected(boolean value)
	{
		// The guard stops repeated selection from calling owner.select again, and deselecting does
		// not notify the row.
		if (selected != value)
		{
			selected = value;

			if (value)
			{
				owner.select(index);
			}

			owner.panel.imageDirty = false;
		}
	}

	@Override
	public void paint(Graphics2D g, int x, int y)
	{
		Image image = System180.loadImage(text + ".png", true);

		if (image != null)
		{
			g.drawImage(image,
				x + bounds.x + (bounds.width - image.getWidth(null)) / 2,
				y + bounds.y + (bounds.height - image.getHeight(null)) / 2, null);
		}
		else
		{
			g.setColor(Color.white);
			// The fallback outline is 2 pixels smaller than bounds, while the selection outline
			// starts 1 pixel outside it.
			g.drawRoundRect(x + bounds.x, y + bounds.y, bounds.width - 2, bounds.height - 2, 6, 6);
		}

		if (selected)
		{
			g.setColor(Color.orange);
			g.drawRoundRect(x + bounds.x - 1, y + bounds.y - 1, bounds.width, bounds.height, 8, 8);
		}
	}
}
