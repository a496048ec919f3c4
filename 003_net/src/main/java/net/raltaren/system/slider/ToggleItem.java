/*
 * A button for a SliderGroup that toggles between two labels. The first click selects it and
 * reports its index to the owner group; each later click while selected flips which label getText
 * returns. The label also names the image that paint draws, so toggling swaps the picture. When no
 * image loads, paint draws a white rounded outline instead, and a selected item gets a second
 * outline around it.
 */
package net.raltaren.system.slider;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;

import net.raltaren.system.System180;

class ToggleItem extends Button
{
	/**
	 * When true, getText returns altText instead of text; toggle changes it only while the item is
	 * already selected.
	 */
	boolean toggled = false;
	private String altText = null;
	final SliderGroup owner;

	public ToggleItem(SliderGroup owner, Rectangle rectangle, String n1, String n2, int index)
	{
		super(owner, rectangle, n1, index);
		this.owner = owner;
		altText = n2;
	}

	@Override
	public String getText()
	{
		if (toggled)
		{
			return altText;
		}

		return text;
	}

	public void setAltText(String value)
	{
		altText = value;
	}

	@Override
	public boolean handleClick(int x, int y)
	{
		boolean b = bounds.contains(x, y);

		if (b)
		{
			toggle();
		}

		return b;
	}

	/**
	 * Three clicks on an unselected item go: select it, then toggled=true, then toggled=false. The
	 * first click does not flip the label.
	 */
	public void toggle()
	{
		if (!selected)
		{
			setSelected(!selected);
		}
		else
		{
			toggled = !toggled;
		}

		owner.panel.imageDirty = false;
	}

	@Override
	public void setSelected(boolean value)
	{
		// The guard stops a repeated setSelected(true) from calling owner.select again.
		// Deselecting never calls the owner.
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
		// The file name follows getText, so the alternate label loads a different image, e.g.
		// "off.png" versus "on.png".
		Image image = System180.loadImage(this.getText() + ".png", true);

		if (image != null)
		{
			// Centres the image inside bounds, e.g. width 40 with a 32-pixel image gives an offset
			// of 4.
			g.drawImage(image,
				x + bounds.x + (bounds.width - image.getWidth(null)) / 2,
				y + bounds.y + (bounds.height - image.getHeight(null)) / 2, null);
		}
		else
		{
			g.setColor(Color.white);
			g.drawRoundRect(x + bounds.x, y + bounds.y, bounds.width, bounds.height, 6, 6);
		}

		if (selected)
		{
			g.setColor(Color.white);
			g.drawRoundRect(x + bounds.x - 1, y + bounds.y - 1, bounds.width + 1, bounds.height + 1, 6, 6);
		}
	}
}
